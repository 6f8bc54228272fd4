/*
 * Exercises AdsWrapperImpl against an ad server that is started fresh for each test and stopped
 * after it, covering list and detail native loads, a cookie without a context, and the single
 * interstitial slot. Each load reports to an Outcome listener, and the test keeps the main looper
 * running until that listener records either an ad or an error. Once a load has finished, the
 * server's recorded requests show which unit id and targeting parameters the wrapper sent. The
 * wrapper is created and initialised with the application context only after the server has
 * started.
 */
package com.gartabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gartabex.ads.AdsServiceListener;
import com.gartabex.android.R;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.mopub.MoPubAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsWrapperImplTest {

    /** Records the one outcome of a load. */
    static class Outcome implements AdsServiceListener {
        /**
         * Only one of ad and error is expected per load, and await stops as soon as either one is
         * set.
         */
        Object ad;
        String error;

        @Override
        public void onAdLoaded(Object contextContainer, Object ad) {
            this.ad = ad;
        }

        @Override
        public void onAdFailed(Object contextContainer, String error) {
            this.error = error;
        }

        /**
         * Polls instead of blocking. Each pass runs whatever the main looper has queued, which is
         * where the wrapper's callbacks arrive, then sleeps 10 ms, for at most 10 seconds. On a
         * timeout it returns with both fields still null, so the caller's assertions fail instead
         * of hanging.
         */
        Outcome await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10000;
            while (ad == null && error == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private MoPubAdServer server;
    private AdsWrapperImpl wrapper;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so each test registers only its own static
        // ads.
        server = new MoPubAdServer().start(true);
        wrapper = new AdsWrapperImpl();
        wrapper.initAdsWrapper(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the asset map for a static ad. Title and text are the two assets that cookie's
     * ViewBinder maps to text1 and text2, and every ad gets the same call-to-action text.
     */
    static Map<String, String> ad(String title, String text) {
        Map<String, String> assets = new HashMap<>();
        assets.put("title", title);
        assets.put("text", text);
        assets.put("ctatext", "Open");
        return assets;
    }

    /**
     * Binds the ad's title to text1 and its text to text2 of the platform two-line list item,
     * which the first test reads back after rendering. The context may be null.
     */
    static AdCookie cookie(Context context, String id) {
        return new AdCookie(context, id, new ViewBinder.Builder(android.R.layout.simple_list_item_2)
                .titleId(android.R.id.text1).textId(android.R.id.text2).build(), null);
    }

    @Test
    public void loadsAListAdIntoABoundView() throws Exception {
        // The ad is registered only under the list unit id, so a load of type 1 must request that
        // unit to get it.
        server.addStaticAd(context.getString(R.string.mopub_live_list_native_ad_id), ad("Fresh Bread", "Baked today"));
        AdCookie cookie = cookie(context, "row-4");
        Outcome outcome = new Outcome();

        // Type 1 with gender "Male". The other targeting arguments are null or zero.
        wrapper.loadAd(1, cookie, outcome, 0, 0, null, "Male", null, null, 0, "u1");
        // The load is marked as in progress synchronously, before any response arrives.
        assertTrue(wrapper.isAdLoadingInProgress(1, cookie));
        outcome.await();

        // Delivering the ad clears the in-progress mark for this type and cookie.
        assertFalse(wrapper.isAdLoadingInProgress(1, cookie));
        NativeAd nativeAd = (NativeAd) outcome.ad;
        View view = nativeAd.createAdView(context, null);
        nativeAd.renderAdView(view);
        assertEquals("Fresh Bread", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Baked today", ((TextView) view.findViewById(android.R.id.text2)).getText().toString());
        MoPubAdServer.Received request = server.received.get(0);
        // The gender reaches the request as a keyword in q, lower-cased and followed by a comma,
        // so "Male" becomes "m_gender:male,".
        assertEquals("m_gender:male,", request.params.get("q"));
        assertTrue(request.params.get("assets").contains("title"));
    }

    @Test
    public void detailAdWithoutFillFailsAndEndsTheLoad() throws Exception {
        // Only the list unit has an ad, so the detail request of type 3 gets no fill.
        server.addStaticAd(context.getString(R.string.mopub_live_list_native_ad_id), ad("List only", "-"));
        AdCookie cookie = cookie(context, "detail");

        Outcome outcome = new Outcome();
        wrapper.loadAd(3, cookie, outcome, 0, 0, null, null, null, null, 0, "u1");
        outcome.await();

        // A no-fill response surfaces through onAdFailed as the string "NETWORK_NO_FILL".
        assertEquals("NETWORK_NO_FILL", outcome.error);
        assertEquals(context.getString(R.string.mopub_live_detail_native_ad_id), server.received.get(0).params.get("id"));
        // A failed load also clears the in-progress mark.
        assertFalse(wrapper.isAdLoadingInProgress(3, cookie));
    }

    @Test
    public void cookieWithoutContextGetsNoAd() {
        // Without a context the wrapper returns null at once for both types.
        assertNull(wrapper.loadAd(1, cookie(null, "row-1"), new Outcome(), 0, 0, null, null, null, null, 0, "u1"));
        assertNull(wrapper.loadAd(3, cookie(null, "row-1"), new Outcome(), 0, 0, null, null, null, null, 0, "u1"));
        assertFalse(wrapper.isAdLoadingInProgress(1, cookie(null, "row-1")));
    }

    @Test
    public void holdsOneInterstitialUntilCleanedUp() throws Exception {
        server.addStaticAd(context.getString(R.string.mopub_interstitial_native_ad_id), ad("Full screen", "Tap"));
        AdCookie cookie = cookie(context, "interstitial");

        // This load fills the one interstitial slot. loadInterstitial takes no listener, so the
        // loop below polls the wrapper's availability flag instead.
        wrapper.loadInterstitial(cookie, null, null, null, null, 0, "u1");
        long deadline = System.currentTimeMillis() + 10000;
        while (!wrapper.isInterstitialAvailable() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(wrapper.isInterstitialAvailable());
        // The wrapper keeps the cookie it loaded with.
        assertEquals(cookie, wrapper.getInterstitialCookie());
        // A second load while an ad is held sends no request, so the server has still received
        // only one.
        wrapper.loadInterstitial(cookie, null, null, null, null, 0, "u1");
        assertEquals(1, server.received.size());

        // Cleanup returns true only when there was an ad to release, so the second call returns
        // false.
        assertTrue(wrapper.cleanUpInterstitialAd());
        assertFalse(wrapper.isInterstitialAvailable());
        assertFalse(wrapper.cleanUpInterstitialAd());
    }
}
