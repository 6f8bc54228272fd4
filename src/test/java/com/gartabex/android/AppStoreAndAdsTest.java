/*
 * Tests the store, the entitlements the backend holds and the ads those entitlements switch off,
 * starting from the app's start. setUp clears the PlayBillingService product state and starts a
 * fresh backend for each test. Store answers arrive as Messages on one shared handler and are
 * copied into `answers`. Each test counts the answers to know which request a reply belongs to.
 * One test also runs a local MoPub ad server, which tearDown stops only when it was started.
 */
package com.gartabex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.AdsServiceListener;
import com.gartabex.android.ads.AdCookie;
import com.gartabex.billing.Product;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.EntitlementUtil;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.Networking;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlayBillingService;
import standin.backend.BackendServer;
import standin.mopub.MoPubAdServer;

/** The store, the entitlements the backend holds and the ads they switch off, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppStoreAndAdsTest {

    private final HostApp app = (HostApp) RuntimeEnvironment.getApplication();
    private final List<Message> answers = new CopyOnWriteArrayList<>();
    /**
     * The handler keeps a copy of each message, because the looper recycles the original after
     * dispatch.
     */
    private final BaseResponseHandler handler = new BaseResponseHandler() {
        @Override
        public void handleMessage(Message message) {
            answers.add(Message.obtain(message));
        }
    };
    private BackendServer backend;
    private MoPubAdServer adServer;

    @Before
    public void setUp() throws Exception {
        // Billing state is static, so it is cleared so that no earlier test's state carries over.
        PlayBillingService.get().clear();
        backend = new BackendServer("messaging.example");
        backend.start("https://gartabex-api.example");
    }

    @After
    public void tearDown() {
        backend.stop();
        if (adServer != null) {
            adServer.stop();
        }
    }

    @Test
    public void productsAreReadAndAPurchaseEndsUnpaidWithoutEntitlement() throws Exception {
        // The product carries the AD_FREE entitlement, which a completed purchase would grant.
        backend.addProduct("ad_free_year", "INAPP", "AD_FREE");
        // With a Google account on the device, the store can set up, so the purchase fails later
        // with an unavailable item rather than the 1013 seen in the next test.
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@mail.example", "com.google"));
        AppRun.signUp(app, "alice@mail.example");
        GartaBexAPI api = app.getGartaBexAPI();

        api.getStoreService().loadProducts("INAPP", handler);
        assertTrue(AppRun.until(() -> answers.size() == 1));
        assertEquals(200, answers.get(0).what);
        // The loaded products arrive as a list in the message's obj, and the first one is the
        // product added above.
        Product product = (Product) ((List<?>) answers.get(0).obj).get(0);
        assertEquals("ad_free_year", product.getExternalProductId());

        api.getStoreService().registerPurchaseHandler(handler);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        api.getStoreService().purchase(activity, product, 9);
        assertTrue(AppRun.until(() -> answers.size() == 2));
        // 1008: item unavailable, the billing stand-in sells nothing
        assertEquals(1008, answers.get(1).what);
        // Re-reading the user from the backend shows that the failed purchase granted no
        // entitlement.
        api.getUserService().fetchUserSync(api.getUserService().getLoggedInUser().getUserId());
        assertTrue(api.getUserService().getLoggedInUser().getEntitlements().isEmpty());
        assertFalse(EntitlementUtil.hasAdFree(api.getUserService().getLoggedInUser()));
        assertFalse(EntitlementUtil.hasQuickReply(api.getUserService().getLoggedInUser()));
    }

    @Test
    public void aPurchaseWithoutAGoogleAccountReachesThePurchaseHandlerWithItsCode() throws Exception {
        backend.addProduct("ad_free_year", "INAPP", "AD_FREE");
        AppRun.signUp(app, "carol@mail.example");
        GartaBexAPI api = app.getGartaBexAPI();
        api.getStoreService().loadProducts("INAPP", handler);
        assertTrue(AppRun.until(() -> answers.size() == 1));
        Product product = (Product) ((List<?>) answers.get(0).obj).get(0);

        api.getStoreService().registerPurchaseHandler(handler);
        api.getStoreService().purchase(Robolectric.buildActivity(Activity.class).setup().get(), product, 9);
        assertTrue(AppRun.until(() -> answers.size() == 2));
        // 1013: no Google account, the store never set up
        assertEquals(1013, answers.get(1).what);
    }

    @Test
    public void entitlementsTheBackendHoldsTurnOnQuickReplyThenAdFreeWhichStopsTheAds() throws Exception {
        // The local ad server is reached over plain HTTP.
        Networking.useHttps(false);
        adServer = new MoPubAdServer().start(true);
        Map<String, String> assets = new HashMap<>();
        assets.put("title", "Fresh Bread");
        // The ad is served for the app's live-list native ad unit and has a single title asset.
        adServer.addStaticAd(app.getString(R.string.mopub_live_list_native_ad_id), assets);
        AppRun.signUp(app, "bob@mail.example");
        GartaBexAPI api = app.getGartaBexAPI();
        String userId = api.getUserService().getLoggedInUser().getUserId();
        AdsService ads = api.getAdsService();
        Object[] loaded = new Object[1];
        AdsServiceListener listener = new AdsServiceListener() {
            @Override
            public void onAdLoaded(Object contextContainer, Object ad) {
                loaded[0] = ad;
            }

            @Override
            public void onAdFailed(Object contextContainer, String error) {
            }
        };
        // The binder maps the ad's title to text1 of the platform list item layout, which the
        // assertion below reads.
        AdCookie cookie = new AdCookie(app, "row-1", new ViewBinder.Builder(android.R.layout.simple_list_item_1)
                .titleId(android.R.id.text1).build(), null);

        backend.grantEntitlement("bob@mail.example", "QUICK_REPLY");
        // Entitlements change only when the user is fetched again from the backend.
        api.getUserService().fetchUserSync(userId);
        assertTrue(EntitlementUtil.hasQuickReply(api.getUserService().getLoggedInUser()));
        assertFalse(EntitlementUtil.hasAdFree(api.getUserService().getLoggedInUser()));
        // Quick reply alone leaves ads on, so an ad is loaded and rendered.
        assertNotNull(ads.loadAd(1, cookie, listener));
        assertTrue(AppRun.until(() -> loaded[0] != null));
        NativeAd ad = (NativeAd) loaded[0];
        View view = ad.createAdView(app, null);
        ad.renderAdView(view);
        assertEquals("Fresh Bread", ((TextView) view.findViewById(android.R.id.text1)).getText().toString());

        backend.grantEntitlement("bob@mail.example", "AD_FREE");
        api.getUserService().fetchUserSync(userId);
        assertTrue(EntitlementUtil.hasAdFree(api.getUserService().getLoggedInUser()));
        // With AD_FREE, loadAd returns null, and the ad server still has only the one request from
        // before.
        assertNull(ads.loadAd(1, new AdCookie(app, "row-2", cookie.getViewBinder(), null), listener));
        assertEquals(1, adServer.received.size());
    }
}
