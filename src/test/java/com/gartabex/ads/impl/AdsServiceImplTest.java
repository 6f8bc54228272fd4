/*
 * Checks that AdsServiceImpl skips ad requests for a user with the AD_FREE entitlement and
 * requests ads for other users. Before each test a MoPubAdServer is started with a static native
 * ad for the list and interstitial ad unit ids, and its received list counts the requests that
 * reach it. A proxy UserService swaps the logged-in user between cases, and the ad delivered to
 * the listener is captured for the asynchronous check.
 */
package com.gartabex.ads.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gartabex.ads.AdsServiceListener;
import com.gartabex.android.R;
import com.gartabex.android.ads.AdCookie;
import com.gartabex.android.ads.AdsWrapperImpl;
import com.gartabex.data.User;
import com.gartabex.user.UserService;
import com.google.gson.Gson;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.Networking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import standin.mopub.MoPubAdServer;

@RunWith(RobolectricTestRunner.class)
public class AdsServiceImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MoPubAdServer server;
    private User loggedIn;
    private Object loadedAd;

    /** A UserService whose only answer is the logged-in user. */
    private final UserService userService = (UserService) Proxy.newProxyInstance(UserService.class.getClassLoader(),
            new Class[]{UserService.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    // Every other UserService method returns null. loggedIn is read at call time,
                    // so changing the field switches the user between loads.
                    return "getLoggedInUser".equals(method.getName()) ? loggedIn : null;
                }
            });

    private final AdsServiceListener listener = new AdsServiceListener() {
        @Override
        public void onAdLoaded(Object contextContainer, Object ad) {
            // The test polls this field to learn that the ad has arrived.
            loadedAd = ad;
        }

        @Override
        public void onAdFailed(Object contextContainer, String error) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // the stand-in serves https only: an ad comes only once the service has run initAdsWrapper
        Networking.useHttps(false);
        server = new MoPubAdServer().start(true);
        Map<String, String> assets = new HashMap<>();
        assets.put("title", "Fresh Bread");
        // Each ad carries a title asset of "Fresh Bread", and cookie() binds the title to text1.
        server.addStaticAd(context.getString(R.string.mopub_live_list_native_ad_id), assets);
        server.addStaticAd(context.getString(R.string.mopub_interstitial_native_ad_id), assets);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static User user(String entitlementsJson) {
        // Entitlements are passed as raw JSON, for example [{"code":"AD_FREE"}] or [] as in the
        // test below.
        return new Gson().fromJson("{\"userId\":\"u7\",\"entitlements\":" + entitlementsJson + "}", User.class);
    }

    private AdCookie cookie() {
        // The binder maps the title asset to text1 of the platform simple_list_item_1 layout.
        return new AdCookie(context, "row-1", new ViewBinder.Builder(android.R.layout.simple_list_item_1)
                .titleId(android.R.id.text1).build(), null);
    }

    @Test
    public void adFreeUserGetsNoAdsOthersDo() throws Exception {
        // Only the ads wrapper and the user service are supplied; every other dependency is null.
        AdsServiceImpl adsService = new AdsServiceImpl(new AdsWrapperImpl(), null, null, null, userService, null, null, null);

        loggedIn = user("[{\"code\":\"AD_FREE\"}]");
        // For the AD_FREE user, loadAd returns null and loadInterstitial leaves no interstitial
        // available, and no request reaches the server.
        assertNull(adsService.loadAd(1, cookie(), listener));
        adsService.loadInterstitial(cookie());
        assertFalse(adsService.isInterstitialAvailable());
        assertEquals(0, server.received.size());

        loggedIn = user("[]");
        assertNotNull(adsService.loadAd(1, cookie(), listener));
        // The ad arrives asynchronously. Each round idles the main looper to run posted callbacks
        // and sleeps 10 ms, for up to ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (loadedAd == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(loadedAd);
        // Exactly one request reached the server once the user lost the AD_FREE entitlement.
        assertEquals(1, server.received.size());
    }
}
