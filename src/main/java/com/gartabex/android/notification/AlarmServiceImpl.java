/*
 * Schedules two one-off RTC_WAKEUP alarms through AlarmManager, each starting a service via a
 * PendingIntent: a fresh-install notification that is skipped once storage records it as shown,
 * and a logout notification. Delays come from FirebaseConfigService and are read by
 * buildAlarmTimes in the constructor, on each configuration load and just before each alarm is
 * set. Each alarm's PendingIntent field doubles as its "scheduled" flag: create does nothing while
 * it is set, and cancel clears it. The instance registers itself as a configuration listener, and
 * destroy unregisters it.
 */
package com.gartabex.android.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;

import java.util.GregorianCalendar;

/**
 * Schedules the fresh install and logout notification alarms.
 */
public class AlarmServiceImpl implements AlarmServiceWrapper, Destroyable, FireBaseConfigurationListener {

    private static final String TAG = AlarmServiceImpl.class.getSimpleName();

    /**
     * One request code per alarm, so each PendingIntent is identified separately.
     */
    private static final int REQUEST_CODE = 1337;
    private static final int LOGOUT_REQUEST_CODE = 1338;

    /**
     * Absolute wall-clock times in milliseconds. They are recomputed when the configuration loads
     * and when an alarm is scheduled, but alarms already scheduled keep their old time.
     */
    private long alarmTime, logoutAlarmTime;

    private final Context context;
    private final StorageWrapper storageWrapper;
    private final AlarmManager alarmManager;

    /**
     * Supplies both timeouts; this instance stays registered as its listener until destroy.
     */
    private FirebaseConfigService configurationService;

    private PendingIntent notificationPendingIntent, logoutNotificationPendingIntent;

    public AlarmServiceImpl(Context context, StorageWrapper storageWrapper, FirebaseConfigService configurationService) {
        this.context = context;
        this.storageWrapper = storageWrapper;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.configurationService = configurationService;
        this.configurationService.registerFireBaseConfigurationListener(this);

        buildAlarmTimes();
    }

    private void buildAlarmTimes(){
        // Both times are offsets from one reading of the current time.
        final GregorianCalendar currentTime = new GregorianCalendar();
        final int loginNotificationTimeout = configurationService.getLoginNotificationTimeout();
        Logger.debug(TAG, "loginNotificationTimeout " + loginNotificationTimeout);

        final int logoutNotificationTimeOut = configurationService.getLogoutNotificationTimeout();
        Logger.debug(TAG, "logoutNotificationTimeOut " + logoutNotificationTimeOut);

        // login timeout is in minutes, logout timeout is in hours
        alarmTime = currentTime.getTimeInMillis() + (loginNotificationTimeout * 60 * 1000);
        // Example: a login timeout of 30 gives now + 1,800,000 ms, and a logout timeout of 24
        // gives now + 86,400,000 ms.
        logoutAlarmTime = currentTime.getTimeInMillis() + (logoutNotificationTimeOut * 60 * 60 * 1000);

    }


    @Override
    public void cancelFreshInstallAlarmNotification() {

        // Only an alarm scheduled by this instance can be cancelled, because the check uses the
        // in-memory PendingIntent.
        if (notificationPendingIntent != null) {

            Logger.debug(TAG, "cancelFreshInstallAlarmNotification()");

            alarmManager.cancel(notificationPendingIntent);
            // Cancelling also marks the notification as shown, so
            // createFreshInstallAlarmNotification will not schedule it again.
            storageWrapper.setFrehInstallNotificationShowed(true);
            this.notificationPendingIntent = null;

        } else {
            Logger.debug(TAG, "cancelFreshInstallAlarmNotification() No pending intent, no alarm request");
        }
    }

    @Override
    public void cancelLogoutAlarmNotification() {

        if (logoutNotificationPendingIntent != null) {

            Logger.debug(TAG, "cancelLogoutAlarmNotification()");

            alarmManager.cancel(logoutNotificationPendingIntent);
            // Clearing the field lets a later createLogoutAlarmNotification schedule again.
            this.logoutNotificationPendingIntent = null;

        } else {
            Logger.debug(TAG, "cancelLogoutAlarmNotification() No pending intent, no alarm request");
        }
    }

    @Override
    public void createFreshInstallAlarmNotification() {
        // The stored flag is checked before the in-memory one, so once it is set this alarm is
        // never scheduled again.
        boolean isNotificationShowed = storageWrapper.isFreshInstallNotificationShowed();

        Logger.debug(TAG, "createFreshInstallAlarmNotification " + isNotificationShowed);

        if (!isNotificationShowed) {
            Intent intent = new Intent(context, FreshInstallPushNotificationIntentService.class);
            if (notificationPendingIntent == null) {
                // Times are rebuilt here so the delay counts from this call rather than from
                // construction or the last configuration load.
                buildAlarmTimes();
                notificationPendingIntent = PendingIntent.getService(context, REQUEST_CODE, intent, 0);
                // Before KitKat, set fires at the exact time; from KitKat on, set may be deferred,
                // so setExact is used to keep the trigger time.
                if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, notificationPendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, notificationPendingIntent);
                }
            } else {
                Logger.debug(TAG, "Not showing the notification since it has already been scheduled.");
            }
        } else {
            Logger.debug(TAG, "Not showing the notification since it has already seen.");
        }
    }

    @Override
    public void createLogoutAlarmNotification() {
        if (logoutNotificationPendingIntent == null) {
            buildAlarmTimes();
            Logger.debug(TAG, "createLogoutAlarmNotification(), logoutAlarmTime: " + logoutAlarmTime);
            final Intent intent = new Intent(context, LogoutPushNotificationService.class);
            intent.setAction("CREATE_NOTIFICATION");
            // FLAG_UPDATE_CURRENT updates the extras of a matching existing PendingIntent, and
            // FLAG_ONE_SHOT lets it be sent only once.
            logoutNotificationPendingIntent = PendingIntent.getService(context, LOGOUT_REQUEST_CODE, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, logoutAlarmTime, logoutNotificationPendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, logoutAlarmTime, logoutNotificationPendingIntent);
            }

        } else {
            Logger.debug(TAG, "Not showing the notification since it has already been scheduled.");
        }
    }

    @Override
    public void destroy() {
        // Only unregisters from configuration; alarms already scheduled stay in AlarmManager.
        configurationService.unregisterFireBaseConfigurationListener(this);
    }

    @Override
    public void onFireBaseConfigurationLoaded() {
        Logger.debug(TAG, "onFireBaseConfigurationLoaded()");
        buildAlarmTimes();
    }

    @Override
    public void onFireBaseConfigurationLoadingFailed() {

    }
}
