/*
 * Tests remote config, analytics reporting and the rewarded-video flow of each earnings network,
 * starting from the app's start. The remote config server values are emptied before and after each
 * test, so getters begin at their defaults. preferVideosOf writes new values, syncs the config
 * service and idles the main looper so the values take effect. EarningServiceListener callbacks
 * are written into `heard` as strings, and that list is cleared between networks. Only some tests
 * start a backend, so tearDown stops it only when one exists.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gartabex.ads.EarningServiceListener;
import com.gartabex.android.activity.SambaRewardedVideoActivity;
import com.gartabex.android.earning.EarningCookieImpl;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.GartaBexAPI;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ironsource.mediationsdk.IronSource;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.tapjoy.Tapjoy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.backend.BackendServer;

/** Remote config and the rewarded videos of each earnings network, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppEarningsAnalyticsConfigTest {

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list allows polling it with size while callbacks add to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private BackendServer backend;

    @Before
    public void setUp() {
        // Empty server values make getRewardedVideoEnabled false and vid_priority_tapjoy 0, as the
        // config test asserts first.
        FirebaseRemoteConfig.setServerValues(new HashMap<String, String>());
    }

    private void startBackend() throws Exception {
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
    }

    @After
    public void tearDown() {
        FirebaseRemoteConfig.setServerValues(new HashMap<String, String>());
        // backend is null in tests that never call startBackend.
        if (backend != null) {
            backend.stop();
        }
    }

    /** Makes one network's videos the ones asked for, through remote config. */
    private void preferVideosOf(String network) {
        Map<String, String> values = new HashMap<>();
        values.put("rewarded_video_enabled", "true");
        // For "tapjoy" the key is "vid_priority_tapjoy" with priority 5.
        values.put("vid_priority_" + network, "5");
        FirebaseRemoteConfig.setServerValues(values);
        // The new server values reach the getters only after this sync.
        app.getGartaBexAPI().getFirebaseConfigService().syncConfig();
        // Idling runs the work the sync posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private final EarningServiceListener listener = new EarningServiceListener() {
        public void onShowVideoError(EarningErrorCode code) {
            heard.add("showError " + code);
        }

        public void onWatchVideoError(EarningErrorCode code) {
            heard.add("watchError " + code);
        }

        public void onVideoReady() {
            heard.add("ready");
        }

        public void onShowVideo() {
            heard.add("shown");
        }

        public void onWatchVideoSuccess() {
            heard.add("rewarded");
        }
    };

    @Test
    public void analyticsEventsReachTheReportersAndTheHouseEventsAreUploadedInTheBackground() throws Exception {
        startBackend();
        AppRun.signUp(app, "analytics@mail.example");
        List<String> firebase = new ArrayList<>();
        assertTrue(AppRun.until(() -> {
            // Each poll re-reads every logged event into the same list, so the list can hold
            // duplicates; only contains is used on it.
            for (android.os.Bundle event : com.google.firebase.analytics.FirebaseAnalytics.getInstance(app).getLoggedEvents()) {
                firebase.add(event.getString("name"));
            }
            return firebase.contains("appStart");
        }));

        // Moving to the background is what triggers the upload of the app's own events to the
        // backend.
        app.getGartaBexAPI().changedToBackground();

        assertTrue(AppRun.until(() -> backend.getAnalyticsEvents().toString().contains("appStart")));
    }

    @Test
    public void remoteConfigValuesChangeTheGettersAfterSync() {
        FirebaseConfigService config = app.getGartaBexAPI().getFirebaseConfigService();
        assertFalse(config.getRewardedVideoEnabled());
        assertEquals(0, config.getIntegerValue("vid_priority_tapjoy"));

        preferVideosOf("tapjoy");

        assertTrue(config.getRewardedVideoEnabled());
        assertEquals(5, config.getIntegerValue("vid_priority_tapjoy"));
    }

    @Test
    public void eachNetworksVideoIsRequestedShownAndRewardedAndTheEarningIsNotified() throws Exception {
        startBackend();
        // IronSource state is static and outlives earlier tests, so it is reset before sign-up.
        IronSource.reset();
        AppRun.signUp(app, "erin@mail.example");
        GartaBexAPI api = app.getGartaBexAPI();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EarningCookieImpl cookie = new EarningCookieImpl(activity);
        // With default config and no initEarnings call, no video is requested.
        assertFalse(api.getAdsService().requestVideo(cookie));

        preferVideosOf("tapjoy");
        // Each block calls initEarnings after preferVideosOf, so the network chosen matches the
        // config just synced.
        api.getAdsService().initEarnings(cookie, listener);
        Tapjoy.setContentAvailable(true);
        assertTrue(api.getAdsService().requestVideo(cookie));
        Tapjoy.finishShownContent(true);
        assertTrue(AppRun.until(() -> heard.size() >= 3));
        // Tapjoy reports readiness, the show and the reward in this order.
        assertEquals(List.of("ready", "shown", "rewarded"), heard);

        heard.clear();
        preferVideosOf("supersonic");
        api.getAdsService().initEarnings(cookie, listener);
        IronSource.setVideoAvailable(true);
        assertTrue(api.getAdsService().requestVideo(cookie));
        IronSource.finishShownVideo(true, "credits", 2);
        assertTrue(AppRun.until(() -> heard.size() >= 2));
        // The IronSource path reports no "ready", only the show and the reward.
        assertEquals(List.of("shown", "rewarded"), heard);

        heard.clear();
        preferVideosOf("mobvista");
        api.getAdsService().initEarnings(cookie, listener);
        MVRewardVideoHandler.setVideoAvailable(true);
        assertTrue(api.getAdsService().requestVideo(cookie));
        // a video MobVista has just loaded plays at the next request
        assertTrue(AppRun.until(() -> heard.size() >= 1));
        assertTrue(api.getAdsService().requestVideo(cookie));
        MVRewardVideoHandler.finishShownVideo(true);
        assertTrue(AppRun.until(() -> heard.size() >= 3));
        // the start is posted to the main looper, the reward is told at once
        assertEquals(java.util.Set.of("ready", "shown", "rewarded"), new java.util.HashSet<>(heard));

        preferVideosOf("samba");
        api.getAdsService().initEarnings(cookie, listener);
        // The samba network starts an activity instead of reporting through the listener.
        assertTrue(api.getAdsService().requestVideo(cookie));
        assertTrue(AppRun.until(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent grid = shadowOf(activity).getNextStartedActivity();
        assertEquals(SambaRewardedVideoActivity.class.getName(), grid.getComponent().getClassName());
        // The grid URL is built on the backend base URL given at startBackend.
        assertTrue(grid.getStringExtra(SambaRewardedVideoActivity.EXTRA_URL),
                grid.getStringExtra(SambaRewardedVideoActivity.EXTRA_URL).startsWith("https://gartabex-api.example/samba/grid?"));

        // the reward the server then pushes for a watched video (the app's push receiver is not in the first commit)
        api.getNotificationHandler().createEarningNotification("$", 0.25);
        Notification earned = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHandler.EARNINGS_NOTIFICATION);
        assertNotNull(earned);
        assertTrue(String.valueOf(earned.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("25"));
    }
}
