package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.npi.GartaBexAPI;

/**
 * Started by the fresh-install alarm (AlarmServiceImpl): posts the reminder to sign up or log in,
 * once. "DELETE" (the reminder swiped away) cancels the alarm.
 */
public class FreshInstallPushNotificationIntentService extends IntentService {

    public static final String ACTION_DELETE = "DELETE";

    public FreshInstallPushNotificationIntentService() {
        super(FreshInstallPushNotificationIntentService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GartaBexAPI gartaBexAPI = Replies.api(this);
        if (intent == null || gartaBexAPI == null) {
            return;
        }
        if (ACTION_DELETE.equals(intent.getAction())) {
            gartaBexAPI.getAlarmService().cancelFreshInstallAlarmNotification();
        } else {
            gartaBexAPI.getNotificationHandler().createFreshInstallNotification();
        }
        gartaBexAPI.getStorage().setFrehInstallNotificationShowed(true);
    }
}
