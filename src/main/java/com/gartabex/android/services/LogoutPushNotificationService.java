/*
 * onHandleIntent dispatches on the intent action to the notification handler and the alarm
 * service; a null action or one other than the three constants does nothing.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.android.activity.LoginActivity;
import com.gartabex.npi.GartaBexAPI;

/**
 * The logout reminder: "CREATE_NOTIFICATION" (the alarm, AlarmServiceImpl) posts it, "DELETE"
 * (swiped away) cancels the alarm, "CONTENT_INTENT" (tapped) takes it down and opens the login
 * screen.
 */
public class LogoutPushNotificationService extends IntentService {

    public static final String ACTION_CREATE_NOTIFICATION = "CREATE_NOTIFICATION";
    public static final String ACTION_DELETE = "DELETE";
    public static final String ACTION_CONTENT_INTENT = "CONTENT_INTENT";

    public LogoutPushNotificationService() {
        super(LogoutPushNotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GartaBexAPI gartaBexAPI = Replies.api(this);
        if (intent == null || gartaBexAPI == null) {
            return;
        }
        if (ACTION_CREATE_NOTIFICATION.equals(intent.getAction())) {
            gartaBexAPI.getNotificationHandler().createLogoutNotification();
        } else if (ACTION_DELETE.equals(intent.getAction())) {
            gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();
        } else if (ACTION_CONTENT_INTENT.equals(intent.getAction())) {
            gartaBexAPI.getNotificationHandler().clearLogoutNotification();
            // Tapping cancels the alarm as a swipe does, as well as removing the notification
            // itself.
            gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();
            Intent login = new Intent(this, LoginActivity.class);
            // The extra marks the login screen as opened from this reminder; NEW_TASK is required
            // because a service, not an activity, starts it.
            login.putExtra(LoginActivity.IS_FROM_PUSH, true);
            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
        }
    }
}
