/*
 * Tests the marketing module end to end. The before step builds FlurryAgent with a
 * FlurryMarketingModule that carries a token and the recording AppListener. Each test then feeds
 * Firebase messaging or instance-ID intents to the SDK's listener services. A push carrying the
 * fl. extras is shown as a notification, reported to the listener and logged to
 * MessagingHelper.session, while a push without them is ignored. The notification's click and
 * delete intents are fired to check the follow-up callbacks and log entries, and module
 * registration is checked by building the agent with and without withModule.
 */
package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FCM.FlurryInstanceIDListenerService;
import com.flurry.android.marketing.messaging.FCM.FlurryMessageListenerService;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlurryMarketingTest {

    /** Records what the SDK tells the app; claims nothing. */
    static class AppListener implements FlurryMessagingListener {
        /**
         * Each callback appends a verb and the message title or token, so a test can compare the
         * whole call sequence as one string.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public boolean onNotificationReceived(FlurryMessage msg) {
            calls.add("received " + msg.getTitle());
            return false;
        }

        @Override
        public boolean onNotificationClicked(FlurryMessage msg) {
            calls.add("clicked " + msg.getTitle());
            return false;
        }

        @Override
        public void onNotificationCancelled(FlurryMessage msg) {
            calls.add("cancelled " + msg.getTitle());
        }

        @Override
        public void onTokenRefresh(String token) {
            calls.add("token " + token);
        }
    }

    private Application app;
    private AppListener listener;

    @Before
    public void initMarketing() {
        app = RuntimeEnvironment.getApplication();
        listener = new AppListener();
        // This module is passed to withModule, so the build registers the listener and stores the
        // token checked in the first test.
        FlurryMarketingModule module =
                new FlurryMarketingModule(new FlurryMarketingOptions(false, "app-token", listener));
        new FlurryAgent.Builder().withModule(module).build(app);
    }

    @Test
    public void moduleAddedToTheAgentInitialisesMessaging() {
        assertSame(listener, MarketingMessaging.getMessagingListener());
        // The build writes the token given to the options into the MessagingHelper.PREFS shared
        // preferences under TOKEN_KEY.
        assertEquals("app-token", app.getSharedPreferences(MessagingHelper.PREFS, Context.MODE_PRIVATE)
                .getString(MessagingHelper.TOKEN_KEY, null));
    }

    @Test
    public void moduleNotAddedToTheAgentThrows() {
        // This module is constructed but never handed to the builder. The build must reject that
        // with a MarketingException whose message names withModule.
        new FlurryMarketingModule(new FlurryMarketingOptions(true, null, null));
        try {
            new FlurryAgent.Builder().build(app);
            fail();
        } catch (MarketingException expected) {
            assertTrue(expected.getMessage().contains("withModule"));
        }
    }

    @Test
    public void aModuleThatFailsLeavesTheModulesAfterItInitialised() {
        // One module is left out and another is added. The build still throws, yet the added
        // module's listener ends up registered.
        new FlurryMarketingModule(new FlurryMarketingOptions(true, null, null));
        AppListener second = new AppListener();
        FlurryMarketingModule added =
                new FlurryMarketingModule(new FlurryMarketingOptions(false, "token-2", second));
        try {
            new FlurryAgent.Builder().withModule(added).build(app);
            fail();
        } catch (MarketingException expected) {
            assertSame(second, MarketingMessaging.getMessagingListener());
        }
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key and value, so an odd count would index past the array end. The
     * service is created and started once with the intent, then the main looper is idled so posted
     * work such as logging completes.
     */
    private void deliverPush(String... keysAndValues) {
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(FlurryMessageListenerService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's process in the background: no activity of it on screen. */
    private void deliverFlurryPushInBackground() {
        // The ActivityManager shadow reports one process for this app at IMPORTANCE_CACHED, which
        // sets up the background state described above.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // app.key is an extra outside the fl. set. The first background test checks that it never
        // reaches the logged arguments.
        deliverPush("fl.id", "campaign-7", "fl.title", "Sale", "fl.body", "Half price",
                "fl.url", "https://shop.example/sale", "app.key", "kept out");
    }

    private List<String> loggedEvents() {
        List<String> names = new ArrayList<>();
        // Each entry pairs the event name with its fl.id argument, for example
        // "Flurry.PushReceived campaign-7".
        for (ReportRequest report : MessagingHelper.session.getReports()) {
            names.add(report.config.eventName + " " + report.args.get("fl.id"));
        }
        return names;
    }

    @Test
    public void flurryPushInBackgroundIsShownAndLogged() {
        deliverFlurryPushInBackground();

        List<Notification> shown = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Sale", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("[received Sale]", listener.calls.toString());
        assertEquals("[Flurry.PushReceived campaign-7]", loggedEvents().toString());
        // The non-fl. extra app.key is not copied into the logged arguments.
        assertNull(MessagingHelper.session.getReports().get(0).args.get("app.key"));
    }

    @Test
    public void otherPushIsLeftAlone() {
        // With no fl. extras, the push produces no notification, no listener call and no log
        // entry.
        deliverPush("title", "From another sender");

        assertEquals(0, shadowOf(notifications()).size());
        assertTrue(listener.calls.isEmpty());
        assertTrue(loggedEvents().isEmpty());
    }

    @Test
    public void clickingTheNotificationOpensItsUrlAndLogsTheOpen() throws Exception {
        deliverFlurryPushInBackground();
        // Sending the notification's contentIntent simulates a tap. The looper is then idled so
        // the resulting callbacks and logging run.
        shadowOf(notifications()).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // After the received entries, the tap adds a clicked listener call and a Flurry.PushOpened
        // entry for the same campaign id.
        assertEquals("[received Sale, clicked Sale]", listener.calls.toString());
        assertEquals("[Flurry.PushReceived campaign-7, Flurry.PushOpened campaign-7]",
                loggedEvents().toString());
    }

    @Test
    public void dismissingTheNotificationLogsTheCancel() throws Exception {
        deliverFlurryPushInBackground();
        shadowOf(notifications()).getAllNotifications().get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // A dismissal opens no activity and logs Flurry.PushCanceled for the same campaign.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("[received Sale, cancelled Sale]", listener.calls.toString());
        assertEquals("[Flurry.PushReceived campaign-7, Flurry.PushCanceled campaign-7]",
                loggedEvents().toString());
    }

    @Test
    public void refreshedTokenReachesTheListenerAndIsKept() {
        // The refresh arrives as an instance-ID event intent carrying the new token, handled by
        // FlurryInstanceIDListenerService.
        Intent intent = new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                .putExtra(FirebaseInstanceIdService.EXTRA_TOKEN, "fcm-token-2");
        Robolectric.buildService(FlurryInstanceIDListenerService.class, intent).create().startCommand(0, 1);

        assertEquals("[token fcm-token-2]", listener.calls.toString());
        // The new token replaces the app-token value stored during the before step.
        assertEquals("fcm-token-2", app.getSharedPreferences(MessagingHelper.PREFS, Context.MODE_PRIVATE)
                .getString(MessagingHelper.TOKEN_KEY, null));
    }
}
