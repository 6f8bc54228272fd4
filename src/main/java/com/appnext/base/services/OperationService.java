/*
 * Processes each queued intent on the IntentService worker thread, one at a time. Intents carrying
 * the detected-activities marker have their activity recognition result rebroadcast locally. Any
 * other intent is parsed into an ActionConfig and started through OperationManager, after the
 * shared singletons are set up with the application context. Repeating interval configs are then
 * handed back to TaskScheduler.
 */
package com.appnext.base.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.appnext.base.data.store.AppInitializer;
import com.appnext.base.data.model.ActionConfig;
import com.appnext.base.TaskScheduler;
import com.appnext.base.utils.AppContextHolder;
import com.appnext.base.utils.ConfigParser;
import com.appnext.base.utils.PrefsStore;
import com.appnext.base.utils.ConnectivityUtil;
import com.appnext.base.utils.Logger;
import com.appnext.base.ErrorReporter;
import com.appnext.base.operations.OperationManager;
import com.google.android.gms.location.ActivityRecognitionResult;

import java.util.ArrayList;

public class OperationService extends IntentService {

    private static final String TAG = OperationService.class.getSimpleName();

    public OperationService() {
        super(OperationService.class.getName());
    }

    private boolean isDetectedActivitiesIntent(@android.support.annotation.Nullable Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // The extra's value must equal its own key string for the intent to count as an
                // activity intent; any other value falls through to action handling.
                String action = bundle.getString("com.appnext.sdk.DETECTED_ACTIVITIES");
                if (action != null && action.equals("com.appnext.sdk.DETECTED_ACTIVITIES")) {
                    Logger.logDebug(TAG, "activities detected");
                    return true;
                }
            }
        }
        return false;
    }

    private void handleActionIntent(@android.support.annotation.Nullable Intent intent) {

        ActionConfig config = null;
        try {

            // These initializations run before the restriction check, so PrefsStore is ready for
            // both branches.
            PrefsStore.getInstance().init(getApplicationContext());
            AppContextHolder.init(getApplicationContext());
            AppInitializer.initialize(getApplicationContext());

            if (!ConnectivityUtil.isRestricted(getApplicationContext())) {

                String config_data = null;

                Bundle params = null;

                String action = null;

                if (intent != null) {

                    config_data = intent.getStringExtra("config_data_obj");

                    action = intent.getStringExtra("action");

                    params = intent.getExtras();

                    // A null intent leaves config null, so the method returns below without
                    // starting anything or rescheduling.
                    config = ConfigParser.getInstance().parseConfig(config_data);
                }

                if (config == null) {

                    return;
                }

                // Throttling applies only to interval configs whose service is set and is not
                // "monitoring". For example, a last update at 10000 ms and a current time of 12500
                // ms gives 2500 < 4000, so the method returns without running or rescheduling.
                if (config.getService() != null && !config.getService().equalsIgnoreCase("monitoring")) {

                    if ("interval".equalsIgnoreCase(config.getCycleType())) {

                        long last_exec = PrefsStore.getInstance().getLong(config.getKey() + "_lastupdate", 0);

                        // Skip interval actions that ran less than 4 seconds ago
                        if ((System.currentTimeMillis() - last_exec) < 4000L) {

                            return;
                        }
                    }
                }

                // The intent's action extra takes precedence, and the config key is used only when
                // it is absent. All intent extras are passed along as params.
                OperationManager
                        .getInstance()
                        .startOperation((action != null) ? action : config.getKey(), config, params);

            } else {
                // When restricted, only this flag is stored, and config stays null, so nothing is
                // rescheduled.
                PrefsStore.getInstance().putBoolean("lat", true);
            }

        } catch (Throwable e) {

            ErrorReporter.report(e);
        }


        // This check sits outside the try, so an exception from startOperation still lets a parsed
        // repeating interval config be rescheduled. The early returns above skip this step.
        if (config != null && "interval".equalsIgnoreCase(config.getCycleType()) && config.isRepeating()) {

            TaskScheduler.getInstance().schedule(config);
        }
    }

    private void broadcastDetectedActivities(@android.support.annotation.Nullable Intent intent) {

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

        if (result != null) {

            // The probable-activities list is cast to ArrayList so it can be put into the
            // broadcast intent as a serializable extra.
            ArrayList detectedActivities = (ArrayList) result.getProbableActivities();
            if (detectedActivities != null) {

                Intent broadcast_intent = new Intent("com.appnext.sdk.ACTIVITIES_BROADCAST_ACTION");
                broadcast_intent.putExtra("com.appnext.sdk.ACTIVITIES_EXTRA", detectedActivities);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
            }
        }
    }

    @Override
    protected void onHandleIntent(@android.support.annotation.Nullable Intent intent) {

        if (isDetectedActivitiesIntent(intent)) {

            broadcastDetectedActivities(intent);

        } else {

            handleActionIntent(intent);
        }
    }
}
