/*
 * Runs real MoPubNative requests against two local test servers. One answers as MoPub with a
 * custom event that names AppnextMoPubCustomEventNative, and the other serves Appnext ads. The
 * tests check the whole path: the extras reaching the Appnext ad request, the fields mapped into a
 * StaticNativeAd, impression and click reporting, configuration and no-fill errors, and the order
 * of banners already shown.
 */
package com.appnext.sdk.adapters.mopub.nativeads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.appnext.appnextsdk.API.BannerCapStore;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.network.Networking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.appnext.AppnextAdServer;
import standin.mopub.MoPubAdServer;

@RunWith(RobolectricTestRunner.class)
public class AppnextMoPubCustomEventNativeTest {
    /**
     * The custom event class name that MoPub is told to load for each ad unit.
     */
    private static final String EVENT = AppnextMoPubCustomEventNative.class.getName();

    /** Takes the StaticNativeAd MoPub renders. */
    static class Renderer implements MoPubAdRenderer {
        StaticNativeAd ad;

        @Override
        public View createAdView(Context context, ViewGroup parent) {
            return new FrameLayout(context);
        }

        @Override
        public void renderAdView(View view, BaseNativeAd ad) {
            // Keeps the rendered ad so the tests can read its fields.
            this.ad = (StaticNativeAd) ad;
        }

        @Override
        public boolean supports(BaseNativeAd ad) {
            return ad instanceof StaticNativeAd;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Renderer renderer = new Renderer();
    private MoPubAdServer mopub;
    private AppnextAdServer appnext;
    private NativeAd loaded;
    private NativeErrorCode failed;

    @Before
    public void setUp() throws Exception {
        Networking.useHttps(true);
        mopub = new MoPubAdServer().start(true);
        appnext = new AppnextAdServer().start();
    }

    @After
    public void tearDown() {
        mopub.stop();
        appnext.stop();
    }

    private void request(String unit) throws Exception {
        // Cleared first so that an outcome left over from an earlier request cannot end the wait
        // early.
        loaded = null;
        failed = null;
        MoPubNative mopubNative = new MoPubNative(context, unit, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeAd nativeAd) {
                loaded = nativeAd;
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                failed = errorCode;
            }
        });
        mopubNative.registerAdRenderer(renderer);
        // The outcome arrives later through the listener, so the loop below waits for either
        // callback.
        mopubNative.makeRequest(null);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loaded != null || failed != null;
            }
        });
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls for up to 10,000 ms, about 1,000 rounds of 10 ms, idling the main looper each
        // round so posted callbacks run; the final check fails the test on a timeout.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Server extras that the custom event reads; the first test checks that each one reaches the
     * Appnext ad request.
     */
    private static Map<String, String> extras(String placementId) {
        Map<String, String> extras = new HashMap<>();
        extras.put("AppnextPlacementId", placementId);
        extras.put("AppnextCategories", "Puzzle Games");
        extras.put("AppnextPostback", "u=7");
        extras.put("AppnextMinVideoLen", "5");
        extras.put("AppnextMaxVideoLen", "30");
        return extras;
    }

    @Test
    public void loadsAnAdWhoseClickAndImpressionReachAppnext() throws Exception {
        Map<String, String> ad = new HashMap<>();
        ad.put("bannerId", "b-17");
        ad.put("title", "Tile Match");
        ad.put("desc", "Match three");
        ad.put("urlImg", AppnextAdServer.image("icon.png"));
        ad.put("urlImgWide", AppnextAdServer.image("wide.png"));
        ad.put("storeRating", "4.5");
        ad.put("zoneId", "z9");
        ad.put("category", "Puzzle Games");
        ad.put("package", "com.tiles");
        appnext.addAd("pl-1", ad);
        mopub.addCustomEvent("unit-a", EVENT, extras("pl-1"));

        request("unit-a");

        assertEquals(null, failed);
        View view = loaded.createAdView(context, null);
        loaded.renderAdView(view);
        StaticNativeAd staticAd = renderer.ad;
        assertEquals("Tile Match", staticAd.getTitle());
        assertEquals("Match three", staticAd.getText());
        assertEquals(AppnextAdServer.image("icon.png"), staticAd.getIconImageUrl());
        assertEquals(AppnextAdServer.image("wide.png"), staticAd.getMainImageUrl());
        // Star rating parsed from the storeRating string, 4.5.
        assertEquals(4.5, staticAd.getStarRating(), 0);
        // The call to action is Install even though the ad sets none.
        assertEquals("Install", staticAd.getCallToAction());
        // The privacy link must end in ?z= followed by one digit, the zone id z9 and one more
        // digit, such as ?z=1z92.
        assertTrue(staticAd.getPrivacyInformationIconClickThroughUrl().matches(".*\\?z=\\dz9\\d"));
        Map<String, String> asked = appnext.requests("/ads").get(0).params;
        assertEquals("pl-1", asked.get("pid"));
        assertEquals("Puzzle Games", asked.get("cat"));
        assertEquals("u=7", asked.get("pbk"));
        // cnt is 1 even though the extras give no count.
        assertEquals("1", asked.get("cnt"));
        assertEquals("5", asked.get("vidmin"));
        assertEquals("30", asked.get("vidmax"));
        // By this point the banner is already recorded as shown.
        assertTrue(BannerCapStore.getInstance().isCapped("b-17"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(view);
        // The view is attached to a live activity, prepared for tracking, given one pre-draw pass
        // and clicked. The wait then needs one impression report, one click report and a started
        // activity.
        loaded.prepare(view);
        view.getViewTreeObserver().dispatchOnPreDraw();
        view.performClick();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return appnext.requests("/imp").size() == 1 && appnext.requests("/click").size() == 1
                        && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        // The click report names the banner id, and the started activity opens the market details
        // URI built from the ad's package.
        assertEquals("b-17", appnext.requests("/click").get(0).params.get("b"));
        assertEquals("market://details?id=com.tiles",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The MoPub server must have received three requests in all before the test ends.
                return mopub.received.size() == 3;
            }
        });
    }

    @Test
    public void missingPlacementAndEmptyAnswerFail() throws Exception {
        // No extras at all means no placement id; this must fail as a configuration error without
        // any call to Appnext.
        mopub.addCustomEvent("unit-b", EVENT, new HashMap<String, String>());
        request("unit-b");
        assertEquals(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR, failed);
        assertTrue(appnext.received.isEmpty());

        mopub.addCustomEvent("unit-c", EVENT, extras("pl-empty"));
        request("unit-c");
        assertEquals(NativeErrorCode.NETWORK_NO_FILL, failed);
        // The placement has no ads, which gives no fill after exactly one ad request; the failed
        // first request made none.
        assertEquals(1, appnext.requests("/ads").size());
    }

    /**
     * Requests one ad, renders it and returns the title MoPub shows.
     */
    private String shownTitle(String unit) throws Exception {
        request(unit);
        loaded.renderAdView(loaded.createAdView(context, null));
        return renderer.ad.getTitle();
    }

    private static Map<String, String> banner(String bannerId, String title) {
        Map<String, String> ad = new HashMap<>();
        ad.put("bannerId", bannerId);
        ad.put("title", title);
        ad.put("category", "Puzzle Games");
        return ad;
    }

    @Test
    public void bannersShownWithinTheCapWindowGoLast() throws Exception {
        appnext.addAd("pl-2", banner("b-1", "First"));
        appnext.addAd("pl-2", banner("b-2", "Second"));
        appnext.addAd("pl-3", banner("b-3", "Only"));
        mopub.addCustomEvent("unit-d", EVENT, extras("pl-2"));
        mopub.addCustomEvent("unit-e", EVENT, extras("pl-3"));

        // Shown banners are moved behind unshown ones, not removed. After First and Second have
        // both been shown, First, shown longer ago, leads again. The single banner of pl-3 keeps
        // being served.
        assertEquals("First", shownTitle("unit-d"));
        assertEquals("Second", shownTitle("unit-d"));
        assertEquals("First", shownTitle("unit-d"));
        assertEquals("Only", shownTitle("unit-e"));
        assertEquals("Only", shownTitle("unit-e"));
    }
}
