/*
 * Tests the native-assets ad flow against a local mediation server. This covers loading through
 * NativeAssetsAdPool (handshake, mediation and, for some ads, getAd), pool reuse by ad unit and
 * config, impression and click reporting, the error cooldown, and the user data sent in the
 * mediation request. Reports that the SDK starts as services are taken from the Robolectric
 * application and replayed, parcelled, into a CallbackService created in setUp, which then calls
 * the server. Static user settings and test mode are reset in tearDown so one test's settings do
 * not reach the next.
 */
package com.belbelix.sdk.nativeassets;

import static com.belbelix.sdk.MainLooperWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.mediation.Gender;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import standin.belbelix.MediationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeAssetsAdTest {

    private MediationServer server;
    private Application app;
    private Activity activity;
    /**
     * Created directly so the test can feed it intents. startId gives each replayed command its
     * own increasing id, starting at 1.
     */
    private CallbackService callbackService;
    private int startId;

    /** Records what the ad reports. */
    private static class Events implements NativeAssetsAdCallback {
        /**
         * Stays null until onAdLoaded, and load() waits for it to be set or for a failure.
         */
        NativeAssets assets;
        final List<ResponseStatus> failures = new ArrayList<>();
        int opened;
        int clicked;

        @Override
        public void onAdLoaded(NativeAssetsAd nativeAd, NativeAssets nativeAssets) {
            assets = nativeAssets;
        }

        @Override
        public void onAdFailed(NativeAssetsAd nativeAd, ResponseStatus status) {
            failures.add(status);
        }

        @Override
        public void onAdOpened(NativeAssetsAd nativeAd) {
            opened++;
        }

        @Override
        public void onAdClicked(NativeAssetsAd nativeAd) {
            clicked++;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only create() is run; onStartCommand is called by runStartedServices.
        callbackService = Robolectric.buildService(CallbackService.class).create().get();
        server = new MediationServer().start();
    }

    @After
    public void tearDown() {
        // Destroyed here because the test, not the framework, created it.
        callbackService.onDestroy();
        server.stop();
        // These setters change state shared across tests, so every value a test may set is put
        // back.
        Belbelix.setTestMode(false);
        Belbelix.setUserGender(null);
        Belbelix.setUserInterests(null);
    }

    /** Hands the reports the SDK started to CallbackService, parcelled as across processes. */
    private void runStartedServices() {
        Intent intent;
        // Drains every started-service intent, in the order they were started.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            // The position is reset to 0 so reading starts at the written data rather than at its
            // end.
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            // Lets the extras be unmarshalled with the test's class loader, which can find the
            // SDK's classes.
            copy.setExtrasClassLoader(getClass().getClassLoader());
            parcel.recycle();
            callbackService.onStartCommand(copy, 0, ++startId);
        }
    }

    private static JSONObject assets(String title) throws Exception {
        return new JSONObject().put("title", title).put("text", "Two weeks by the sea")
                .put("image", "https://img.example/boat.png").put("icon", "https://img.example/icon.png");
    }

    private NativeAssetsAd load(String adUnit, Events events) throws Exception {
        // Without a builder the pool loads with its default config.
        NativeAssetsAd ad = NativeAssetsAdPool.load(activity, adUnit, events);
        waitFor(() -> events.assets != null || !events.failures.isEmpty());
        return ad;
    }

    @Test
    public void loadHandshakesThenShowsTheAdTheMediationAnswerGives() throws Exception {
        server.addAd("unit-load", assets("Sea trip"), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAssetsAd ad = load("unit-load", events);

        assertEquals("Sea trip", events.assets.getTitle());
        assertEquals("Two weeks by the sea", events.assets.getText());
        assertEquals("https://img.example/boat.png", events.assets.getImage().getUrl());
        assertEquals("https://img.example/icon.png", events.assets.getIcon().getUrl());
        assertEquals("https://shop.example/trip", events.assets.getClickUrl().getDestinationUrl());
        assertTrue(ad.isReady());

        MediationServer.Received handshake = server.requests("/v4/handshake").get(0);
        // Only the order of the first two parameters is checked; the device id's value is not.
        assertTrue(handshake.query.startsWith("adPlaceId=unit-load&deviceId="));
        JSONObject mediation = server.requests("/v4/mediation").get(0).body;
        assertEquals("unit-load", mediation.getJSONObject("adPlace").getString("id"));
        assertEquals("ANDROID", mediation.getJSONObject("inventory").getJSONObject("device").getString("platform"));
        // Loading the same unit again without a callback returns the pooled instance.
        assertSame(ad, NativeAssetsAdPool.load(activity, "unit-load"));
    }

    @Test
    public void aSecondLoadWithAnotherConfigGivesAnAdWithThatConfigInsteadOfThePooledOne() throws Exception {
        server.addAd("unit-config", assets("Sea trip"), "https://shop.example/trip", false);
        load("unit-config", new Events());

        NativeAssetsConfig.Builder builder = new NativeAssetsConfig.Builder().prefetchImage(true);
        Events events = new Events();
        // prefetchImage(true) differs from the default config, so equality with builder.build()
        // shows this is a new ad rather than the one pooled by the first load.
        NativeAssetsAd ad = NativeAssetsAdPool.load(activity, "unit-config", builder, events);
        waitFor(() -> events.assets != null || !events.failures.isEmpty());
        assertEquals(builder.build(), ad.getConfig());
    }

    @Test
    public void aShownAdReportsItsImpressionAndAClickReportsAndOpensTheDirectUrl() throws Exception {
        server.addAd("unit-show", assets("Sea trip"), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAssetsAd ad = load("unit-show", events);

        FrameLayout root = new FrameLayout(activity);
        View adView = new View(activity);
        root.addView(adView, new FrameLayout.LayoutParams(300, 200));
        // The 400x400 content holds the 300x200 view, so the view is laid out and on screen. A
        // second of looper time then lets the impression count, which onAdOpened reports.
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        ad.registerViewForImpression(adView);
        ad.registerViewsForClick(Collections.singletonList(adView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, events.opened);

        // The impression report starts as a service, and replaying it makes CallbackService post
        // /v4/impression.
        runStartedServices();
        waitFor(() -> server.requests("/v4/impression").size() == 1);
        JSONObject impression = server.requests("/v4/impression").get(0).body;
        assertEquals("belbelix", impression.getString("adNetworkId"));
        // The token from the impression must match the beacon path and the later click report.
        String mediationToken = impression.getString("mediationToken");
        waitFor(() -> server.requests("/beacon/impression/" + mediationToken).size() == 1);

        adView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.clicked);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/trip", opened.getDataString());

        runStartedServices();
        waitFor(() -> server.requests("/v4/click").size() == 1);
        assertEquals(mediationToken, server.requests("/v4/click").get(0).body.getString("mediationToken"));
        waitFor(() -> server.requests("/beacon/click/" + mediationToken).size() == 1);
        // Still one impression after the click, so a click does not report the impression again.
        assertEquals(1, server.requests("/v4/impression").size());
    }

    @Test
    public void anErrorAnswerDropsTheHandshakeAndTheNextLoadWaitsOutDoNotDisturb() throws Exception {
        // ads live one second, so a reload asks the server again; an error keeps it off for 3 s
        server.setSettings(new JSONObject().put("AD_POOL", new JSONObject().put("ttl", 1))
                .put("COOLDOWN", new JSONObject().put("responseError", 3)));
        server.addAd("unit-error", assets("Sea trip"), "https://shop.example/trip", false);
        Events events = new Events();
        NativeAssetsAd ad = load("unit-error", events);
        assertNotNull(events.assets);

        // Once the server forgets its handshakes, the next reload gets an error answer.
        server.forgetHandshakes();
        // Two seconds of looper time pass the one-second ad ttl, so reloadAd goes back to the
        // server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ad.reloadAd();
        waitFor(() -> events.failures.size() == 1);
        assertEquals(ResponseStatus.ERROR, events.failures.get(0));
        // The total request count taken after the error.
        int asked = server.received.size();

        ad.reloadAd();
        waitFor(() -> events.failures.size() == 2);
        // The second reload fails during the 3-second cooldown without sending a single request.
        assertEquals(asked, server.received.size());

        // after the do-not-disturb (wall clock) the unit handshakes afresh
        Thread.sleep(3000);
        ad.reloadAd();
        // A second handshake shows that the error dropped the first one.
        waitFor(() -> server.requests("/v4/handshake").size() == 2);
    }

    @Test
    public void aServerAdIsFetchedThroughGetAd() throws Exception {
        server.addAd("unit-server", assets("Mountain hut"), "https://shop.example/hut", true);
        Events events = new Events();
        load("unit-server", events);

        assertEquals("Mountain hut", events.assets.getTitle());
        JSONObject getAd = server.requests("/v4/getAd").get(0).body;
        // One mediation call, then a getAd request carrying its requestData and mediationToken.
        assertEquals(1, server.requests("/v4/mediation").size());
        assertTrue(getAd.has("requestData") && getAd.has("mediationToken"));
    }

    @Test
    public void theMediationRequestCarriesTheUserAndTestModeBelbelixWasGiven() throws Exception {
        Belbelix.setUserGender(Gender.FEMALE);
        Belbelix.setUserInterests(Collections.singletonList("sailing"));
        Belbelix.setTestMode(true);
        load("unit-user", new Events());

        JSONObject mediation = server.requests("/v4/mediation").get(0).body;
        JSONObject user = mediation.getJSONObject("inventory").getJSONObject("user");
        assertEquals("FEMALE", user.getString("gender"));
        assertEquals("sailing", user.getJSONArray("interests").getString(0));
        // Test mode goes out as the first entry in the parameters array.
        assertEquals("TEST_MODE", mediation.getJSONArray("parameters").getString(0));
    }

    @Test
    public void theBirthdayGoesAsYearMonthDayInAsciiDigitsUnderAnArabicLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // Arabic locales can format numbers with non-ASCII digits, and the assertion below
        // requires ASCII.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            // Calendar months are zero-based, so MAY is 4 and is expected to be sent as "05".
            Belbelix.setUserBirthday(new GregorianCalendar(1990, Calendar.MAY, 17).getTime());
            load("unit-birthday", new Events());
        } finally {
            // Restored in finally, so a failing load cannot leave the locale or birthday set for
            // other tests.
            Locale.setDefault(locale);
            Belbelix.setUserBirthday(null);
        }

        JSONObject mediation = server.requests("/v4/mediation").get(0).body;
        assertEquals("1990-05-17", mediation.getJSONObject("inventory").getJSONObject("user").getString("birthday"));
    }
}
