/*
 * Talks to the billing service through PlayBillingService. startSetup records whether billing is
 * supported, and from then on queryInventory, the two purchase flows and consume work until
 * dispose. A purchase flow spans two calls: launchFlow stores the request code, item type and
 * listener and starts the buy activity, and handleActivityResult, fed that activity's result,
 * takes them back, clears them and reports to the listener. asyncInProgress blocks a second flow
 * until that result arrives. Held purchases and newly bought ones both pass through
 * toVerifiedPurchase, which checks the signature before it parses the JSON.
 */
package com.gartabex.android.store.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import standin.PlayBillingService;

/**
 * Client of the Play billing service: setup, the purchases held, purchase flows and consumption.
 * Every purchase the service hands over is used only when its signature verifies against the
 * app's public key. Before setup has succeeded or after dispose, the purchase flows throw
 * IllegalStateException, queryInventory returns null and consume throws IabException.
 */
public class IabHelper {

    /**
     * Response codes of the billing service. Only OK (0) counts as success, as IabResult.isFailure
     * shows, and ERROR is the fallback whenever no code can be read.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** Not a service response: the purchase's signature does not verify against the app's key. */
    public static final int IABHELPER_VERIFICATION_FAILED = -1;

    /**
     * Item types sent to the service. PURCHASE_DATA and PURCHASE_SIGNATURE name the extras of the
     * buy activity's result that carry a purchase's JSON and its signature.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";
    static final String PURCHASE_DATA = "PURCHASE_DATA";
    static final String PURCHASE_SIGNATURE = "PURCHASE_SIGNATURE";

    public interface OnBillingSetupFinishedListener {
        void onBillingSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Application context, so the helper keeps no activity alive.
     */
    private final Context context;
    private final String base64PublicKey;
    /**
     * Set by startSetup and cleared by dispose. Each use sits behind isReady.
     */
    private PlayBillingService service;
    private boolean setupDone;
    /**
     * Never reset, so after dispose the helper stays unready even if startSetup runs again.
     */
    private boolean disposed;
    /**
     * Set when a buy activity starts and cleared only by handleActivityResult for the matching
     * request code. While it is set, launchFlow refuses another flow.
     */
    private boolean asyncInProgress;
    /**
     * State of the pending flow. handleActivityResult accepts a result only while purchaseListener
     * is non-null and the request codes match, and builds the Purchase with purchaseItemType.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Setup runs synchronously: the listener is called before startSetup returns, carrying the
     * service's code. Only response 0 marks setup done, so for example response 3 reports "Billing
     * unavailable" and leaves the helper unready.
     */
    public void startSetup(OnBillingSetupFinishedListener listener) {
        service = PlayBillingService.get();
        final int response = service.isBillingSupported(context);
        setupDone = response == BILLING_RESPONSE_RESULT_OK;
        listener.onBillingSetupFinished(new IabResult(response, setupDone ? "Setup successful" : "Billing unavailable"));
    }

    /**
     * Dropping the listener makes a buy result that arrives later go unclaimed:
     * handleActivityResult returns false.
     */
    public void dispose() {
        disposed = true;
        setupDone = false;
        service = null;
        purchaseListener = null;
    }

    public boolean isAsyncInProgress() {
        return asyncInProgress;
    }

    /**
     * Reads the purchases the service holds. The service here keeps no product details, so only
     * purchases are read whatever querySkuDetails and moreSkus ask for.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // An unready helper gives null rather than throwing, so callers must check for it.
        if (!isReady()) {
            return null;
        }
        final Inventory inventory = new Inventory();
        // In-app items come first, then subscriptions; each held entry is a pair of purchase JSON
        // and signature. One bad entry throws IabException out of the whole query, so no partial
        // inventory is returned. Inventory is keyed by SKU, so a SKU held under both types keeps
        // its subscription entry.
        for (final String itemType : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            for (final String[] held : service.getPurchases(itemType)) {
                inventory.addPurchase(toVerifiedPurchase(itemType, held[0], held[1]));
            }
        }
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        launchFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        launchFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload);
    }

    /**
     * Asks the service for the buy screen and starts it; its result comes back through
     * handleActivityResult. A refusal from the service ends the flow at once.
     */
    private void launchFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload) {
        if (!isReady()) {
            throw new IllegalStateException("IabHelper is not set up");
        }
        if (asyncInProgress) {
            throw new IllegalStateException("Another billing operation is in progress");
        }
        // The service puts its response code in the buy intent. A missing code counts as ERROR
        // (6), and the flow then ends without starting an activity.
        final Intent buyIntent = service.getBuyIntent(sku, itemType, developerPayload);
        final int response = buyIntent.getIntExtra(PlayBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // Reported synchronously and without a purchase. No pending state is set, so
            // asyncInProgress stays false.
            listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
            return;
        }
        // The pending state is stored before the activity starts, so the result, which can only
        // arrive afterwards, finds it.
        asyncInProgress = true;
        purchaseRequestCode = requestCode;
        purchaseItemType = itemType;
        purchaseListener = listener;
        activity.startActivityForResult(buyIntent, requestCode);
    }

    /**
     * Ends the purchase flow started with requestCode; returns false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for another request code, or one with no flow pending, is not this helper's.
        // Returning false leaves it to the caller.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        // The pending flow is cleared before the listener runs, so the listener may start a new
        // flow.
        final OnIabPurchaseFinishedListener listener = purchaseListener;
        purchaseListener = null;
        asyncInProgress = false;
        // A cancel is checked before the data and is always reported as USER_CANCELED (1),
        // whatever the intent holds.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase cancelled"), null);
            return true;
        }
        // A missing intent gives ERROR. An intent without a response code counts as OK, so success
        // then rests on resultCode and the signature.
        final int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra(PlayBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // If resultCode is OK but the response is 7, the listener gets 7. If the response is 0 but
        // resultCode is neither OK nor CANCELED, the listener gets ERROR (6), so the result still
        // counts as a failure.
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK
                    ? BILLING_RESPONSE_RESULT_ERROR : response, "Purchase failed"), null);
            return true;
        }
        try {
            // Missing extras make verifySignature fail, which reports VERIFICATION_FAILED.
            final Purchase purchase = toVerifiedPurchase(purchaseItemType,
                    data.getStringExtra(PURCHASE_DATA), data.getStringExtra(PURCHASE_SIGNATURE));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful"), purchase);
        } catch (final IabException exception) {
            // A JSON parse failure after a good signature also lands here, so it too reports -1,
            // although its IabException carried 6.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, exception.getMessage()), null);
        }
        return true;
    }

    /**
     * An unready helper gives ERROR without calling the service. Any non-zero response, such as 8,
     * throws with that code in the message.
     */
    public void consume(Purchase purchase) throws IabException {
        final int response = isReady() ? service.consume(purchase.getToken()) : BILLING_RESPONSE_RESULT_ERROR;
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error consuming " + purchase.getSku()));
        }
    }

    /**
     * The signature is checked over the exact raw JSON text before parsing, and the Purchase keeps
     * that same text.
     */
    private Purchase toVerifiedPurchase(String itemType, String purchaseData, String signature) throws IabException {
        if (!verifySignature(purchaseData, signature)) {
            throw new IabException(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchaseData));
        }
        try {
            return new Purchase(itemType, purchaseData, signature);
        } catch (final JSONException exception) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Bad purchase data " + purchaseData));
        }
    }

    /**
     * True only when signature is an SHA1withRSA signature of purchaseData by the app's key.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        // Null or empty data or signature fails without touching the key.
        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from its Base64 X.509 form on every call. Bad Base64 in the key
            // or the signature throws IllegalArgumentException from Base64.decode, which is caught
            // below and counts as not verified.
            final PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            final Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the JSON text.
            verifier.update(purchaseData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (final GeneralSecurityException | IllegalArgumentException exception) {
            return false;
        }
    }

    private boolean isReady() {
        return !disposed && setupDone;
    }
}
