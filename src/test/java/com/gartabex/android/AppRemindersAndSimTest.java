/*
 * Tests the reminder alarms and their notifications, plus SIM card status and code activation,
 * from the app's start. Each alarm is read from Robolectric's AlarmManager shadow. The service its
 * PendingIntent names is then run directly with handleIntent, and the notification it posts is
 * looked up by id. The fresh-install test starts no backend, since that alarm exists before any
 * login. The SIM test reads status synchronously and sends activation codes through a handler that
 * copies each answer.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.mvno.MvnoService;
import com.gartabex.npi.GartaBexAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

/** The fresh-install and logout reminders, and the SIM card's status and activation, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppRemindersAndSimTest {

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private BackendServer backend;

    private void startBackend() throws Exception {
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
    }

    @After
    public void tearDown() {
        // Only some tests start a backend, so tearDown has to allow for null.
        if (backend != null) {
            backend.stop();
        }
    }

    private ShadowAlarmManager alarms() {
        // The shadow gives access to the alarms the app scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void aFreshInstallIsRemindedByAnAlarmWhoseNotificationOpensTheLandingScreen() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow's queue as it returns it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(FreshInstallPushNotificationIntentService.class.getName(), fired.getComponent().getClassName());

        // handleIntent runs the intent service's work synchronously on the test thread.
        Robolectric.buildIntentService(FreshInstallPushNotificationIntentService.class, fired).handleIntent();

        // The fresh-install reminder is posted under the id 1336.
        Notification notification = posted(1336);
        assertNotNull(notification);
        assertEquals(LandingPageActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The notification's first action opens the login screen, while tapping the notification
        // itself opens the landing screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void loginDropsTheFreshInstallAlarmAndLogoutSetsAReminderThatOpensTheLoginScreen() throws Exception {
        startBackend();
        AppRun.signUp(app, "carol@mail.example");
        // After sign-up no alarm remains, so login cancelled the fresh-install alarm.
        assertNull(alarms().getNextScheduledAlarm());

        app.getGartaBexAPI().getUserService().logout();
        // peekNextScheduledAlarm leaves the alarm queued, so the next line can still remove and
        // read it.
        assertTrue(AppRun.until(() -> alarms().peekNextScheduledAlarm() != null));
        Intent fired = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LogoutPushNotificationService.class.getName(), fired.getComponent().getClassName());
        Robolectric.buildIntentService(LogoutPushNotificationService.class, fired).handleIntent();

        Notification notification = posted(NotificationHandler.VOICE_MAIL);
        assertNotNull(notification);
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        // The tapped intent goes back to the same service, which opens the login screen and
        // cancels its own notification.
        Robolectric.buildIntentService(LogoutPushNotificationService.class, tapped).handleIntent();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra(LoginActivity.IS_FROM_PUSH, false));
        assertNull(posted(NotificationHandler.VOICE_MAIL));
    }

    @Test
    public void theLogoutReminderIsTimedFromTheLogout() throws Exception {
        startBackend();
        AppRun.signUp(app, "erin@mail.example");
        // The time is taken before logout, so it is a lower bound for the moment the reminder is
        // counted from.
        long loggedOut = System.currentTimeMillis();
        app.getGartaBexAPI().getUserService().logout();
        assertTrue(AppRun.until(() -> alarms().peekNextScheduledAlarm() != null));

        long hours = app.getGartaBexAPI().getFirebaseConfigService().getLogoutNotificationTimeout();
        // hours is a long, so the product does not overflow int; for 24 hours the trigger is at
        // least 86,400,000 ms after logout.
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime >= loggedOut + hours * 60 * 60 * 1000);
    }

    @Test
    public void theSimsStatusIsReadAndItsCodeActivatesItOnlyWhenRight() throws Exception {
        startBackend();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The serial is set with dashes, while the backend holds the SIM under the same digits
        // without them.
        shadowOf(telephony).setSimSerialNumber("8901-2600-0000-0001");
        shadowOf(telephony).setSubscriberId("310260000000001");
        backend.addSim("8901260000000001", "RIGHT-CODE");
        AppRun.signUp(app, "dave@mail.example");
        GartaBexAPI api = app.getGartaBexAPI();
        List<Message> answers = new CopyOnWriteArrayList<>();
        BaseResponseHandler handler = new BaseResponseHandler() {
            @Override
            public void handleMessage(Message message) {
                // The looper recycles the message it passed in after dispatch, so a copy is kept.
                answers.add(Message.obtain(message));
            }
        };

        assertEquals(MvnoService.SimCodeStatus.REGISTERED, api.getMvnoService().checkSimStatusSync());
        api.getCodeRedemptionService().redeemCode(CodeRedemptionService.TYPE_SIM_ACTIVATION, "WRONG", handler);
        assertTrue(AppRun.until(() -> answers.size() == 1));
        // A wrong code is answered with 400 and leaves the status at REGISTERED.
        assertEquals(400, answers.get(0).what);
        assertEquals(MvnoService.SimCodeStatus.REGISTERED, api.getMvnoService().checkSimStatusSync());

        api.getCodeRedemptionService().redeemCode(CodeRedemptionService.TYPE_SIM_ACTIVATION, "RIGHT-CODE", handler);
        assertTrue(AppRun.until(() -> answers.size() == 2));
        // The right code is answered with 201, and after that the status reads ACTIVATED.
        assertEquals(201, answers.get(1).what);
        assertEquals(MvnoService.SimCodeStatus.ACTIVATED, api.getMvnoService().checkSimStatusSync());
    }
}
