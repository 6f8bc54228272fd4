/*
 * Tests GooglePlayStoreServiceWrapper against PlayBillingService, which is cleared before and
 * after each test, and records each listener callback as a short string. Initialization needs a
 * Google account on the device; after it, inventory queries and purchases report through the
 * listener with the request code that was passed in, so tests check the ordered event list.
 * tearDown destroys the wrapper so no test carries a connection into the next.
 */
package com.gartabex.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.gartabex.android.store.billing.Inventory;
import com.gartabex.android.store.billing.Purchase;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreServiceWrapper.StoreServiceWrapperListener;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.PlayBillingService;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreServiceWrapperTest {

    /**
     * Purchase JSON shared by the consume and signature tests; the signature test signs exactly
     * these UTF-8 bytes.
     */
    private static final String PURCHASE = "{\"productId\":\"premium\",\"purchaseToken\":\"token-1\"}";

    private final List<String> events = new ArrayList<String>();
    /**
     * The last inventory result, kept as Object as the listener delivers it; tests cast it to
     * Inventory.
     */
    private Object inventory;
    private Application app;
    private GooglePlayStoreServiceWrapper wrapper;

    @Before
    public void setUp() {
        PlayBillingService.get().clear();
        app = RuntimeEnvironment.getApplication();
        wrapper = new GooglePlayStoreServiceWrapper(app, null);
        wrapper.addStoreServiceWrapperListener(new StoreServiceWrapperListener() {
            public void onServiceInitializationSuccess() { events.add("initialized"); }
            public void onServiceInitializationFailed(int errorCode) { events.add("init failed " + errorCode); }
            public void onQueryInventorySuccess(Object result, int requestCode) {
                inventory = result;
                events.add("inventory " + requestCode);
            }
            public void onQueryInventoryFailed(int errorCode, Object result, int requestCode) {
                events.add("inventory failed " + errorCode + " " + requestCode);
            }
            public void onPurchaseSuccess(Order order, int requestCode) { events.add("purchased " + requestCode); }
            public void onPurchaseFailed(int errorCode, Order order, int requestCode) {
                events.add("purchase failed " + errorCode + " " + requestCode);
            }
        });
    }

    @After
    public void tearDown() {
        wrapper.destroy();
        PlayBillingService.get().clear();
    }

    private void initializeWithGoogleAccount() {
        // Robolectric's AccountManager shadow gains an account of the com.google type before
        // initialization.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@mail.example", "com.google"));
        wrapper.initializeService();
    }

    @Test
    public void initializationNeedsAGoogleAccount() {
        // Without an account initialization fails with the missing-accounts code; release comes
        // between that attempt and the second one made with an account.
        wrapper.initializeService();
        wrapper.release();
        initializeWithGoogleAccount();

        assertEquals(Arrays.asList("init failed "
                + StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_MISSING_GOOGLE_ACCOUNTS,
                "initialized"), events);
    }

    @Test
    public void serviceInitializesAgainAfterCleanUp() {
        initializeWithGoogleAccount();
        // Two events are expected, not three, so cleanUp must drop the first listener; otherwise
        // the second initialization would add another "initialized".
        wrapper.cleanUp();
        wrapper.addStoreServiceWrapperListener(new StoreServiceWrapperListener() {
            public void onServiceInitializationSuccess() { events.add("initialized again"); }
            public void onServiceInitializationFailed(int errorCode) { events.add("init failed again " + errorCode); }
            public void onQueryInventorySuccess(Object result, int requestCode) { }
            public void onQueryInventoryFailed(int errorCode, Object result, int requestCode) { }
            public void onPurchaseSuccess(Order order, int requestCode) { }
            public void onPurchaseFailed(int errorCode, Order order, int requestCode) { }
        });
        wrapper.initializeService();

        assertEquals(Arrays.asList("initialized", "initialized again"), events);
    }

    @Test
    public void inventoryHoldsNoPurchase() {
        initializeWithGoogleAccount();
        wrapper.queryInventory(Collections.singletonList("premium"), 7);

        // Index 1, because event 0 is the initialization; request code 7 comes back unchanged.
        assertEquals("inventory 7", events.get(1));
        // Nothing has been bought, so the inventory holds no purchase for premium.
        assertNull(((Inventory) inventory).getPurchase("premium"));
    }

    @Test
    public void purchaseEndsUnpaidAndNothingCanBeConsumed() throws Exception {
        initializeWithGoogleAccount();
        // makePurchase takes a live Activity, so one is built and taken through its setup
        // lifecycle.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper.makePurchase(activity, new Gson().fromJson("{\"externalProductId\":\"premium\"}", Product.class), "user-1", 9);
        // Consumes a purchase that was never made, with an empty signature.
        wrapper.consumePurchase(new Purchase("inapp", PURCHASE, ""), 4);

        // 1008: the item is unavailable (the stand-in sells nothing); 1010: consume failed
        assertEquals(Arrays.asList("initialized", "purchase failed 1008 9", "purchase failed 1010 4"), events);
    }

    @Test
    public void purchaseNotSignedWithTheAppKeyIsRefused() throws Exception {
        // a throwaway key made for this run: its signature is well formed but not the app's
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(PURCHASE.getBytes(StandardCharsets.UTF_8));
        // Handed to the billing service so the inventory query returns it; the signature is passed
        // as Base64 text with no line breaks.
        PlayBillingService.get().givePurchase("inapp", PURCHASE, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));

        initializeWithGoogleAccount();
        wrapper.queryInventory(Collections.singletonList("premium"), 3);

        // The query fails with 1012 under request code 3 because the signature does not match the
        // app's key.
        assertEquals("inventory failed 1012 3", events.get(1));
    }
}
