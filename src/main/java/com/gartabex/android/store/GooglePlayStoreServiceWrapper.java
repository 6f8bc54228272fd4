/*
 * Wraps the in-app billing helper behind the store interface: it builds the helper with an
 * embedded public key, starts setup asynchronously, and passes each outcome (setup, inventory,
 * purchase, consumption) to every registered listener with the caller's requestId. The shared
 * state is the iabHelper field. initializeService creates it once, queryInventory rebuilds it when
 * it is null and waits on storeSetupMutex for up to one second, and release, destroy and cleanUp
 * dispose it and set it back to null. Purchase flows complete only after handleResult forwards the
 * activity result to the helper. Whether the device has a Google account decides which failure
 * code listeners receive.
 */
package com.gartabex.android.store;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.reflect.TypeToken;
import com.gartabex.android.store.billing.IabException;
import com.gartabex.android.store.billing.IabHelper;
import com.gartabex.android.store.billing.IabResult;
import com.gartabex.android.store.billing.Inventory;
import com.gartabex.android.store.billing.Purchase;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.billing.StoreServiceWrapper.StoreServiceWrapperListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.util.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class GooglePlayStoreServiceWrapper implements StoreServiceWrapper<Activity, Intent> {

    private static final String TAG = GooglePlayStoreServiceWrapper.class.getName();

    // Live app
    private String base64EncodedPublicKey_LIVE = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuNVrQ/kQ7zDVd139rVr/3WOscHsL6uTGNhhdmqIk6PT07wVR0AAD9fV/owBwBurkheT/aMUwkTdWs3SszqSFStfuX3vmb7qmH26iI+UeSywbs/UEO3/FaqFGH/FGvGFkH02kG3Lb/H6PbyJvHtFUPG+gCyKEXxJZgCONxyQmTJxhRuvCzAler3ecB2adH3//k27/+2IRtanziJHdhqNnS7Mu28tcRrEZauhRnQF2ZWcEicpeaI2ZbF5cZCTlQH7U1fJ5oUkW4PccDrsnh7lZemoaLodX2ERdcPgVZ82H/nD8o/XzCWouKpJOqtdqHBhaALynSBjALF+kf6htV4kzTQIDAQAB";

    private IabHelper iabHelper;
    private Context context;
    /**
     * Monitor that lets queryInventory wait for setup. Both setup callbacks call notifyAll on it
     * on success and on failure, so a waiting thread resumes as soon as setup ends instead of
     * sitting out the full timeout.
     */
    private final Object storeSetupMutex = new Object();

    /**
     * Wrapped as a synchronized list because callbacks arrive from the helper while callers add
     * and remove listeners.
     */
    private final List<StoreServiceWrapperListener> listeners = Collections.synchronizedList(new ArrayList<StoreServiceWrapperListener>());
    /**
     * hasUnprocessedRequests reports true while this holds any entry, and it reads the list under
     * this instance's monitor.
     */
    private List<String> requestIds = new ArrayList<String>();
    private GartaBexAPI gartaBexAPI;

    private UIHandler uiHandler;
    

    public GooglePlayStoreServiceWrapper(Context context, UIHandler handler) {
        this.context = context;
        uiHandler = handler;
    }

    @Override
    public void initializeService() {

        // Repeat calls do nothing while a helper exists, so rebuilding it requires release,
        // destroy or cleanUp first.
        if (iabHelper != null) {
            return;
        }

        if (!hasGoogleAccounts()) {
            // no Google account; setup is attempted anyway
        }
        setupHelper();

    }

    /**
     * Creates the helper and starts asynchronous setup. On failure, listeners get
     * onServiceInitializationFailed; on success, they get onServiceInitializationSuccess. Any
     * thread waiting on storeSetupMutex is woken before listeners run.
     */
    private void setupHelper() {

        iabHelper = new IabHelper(context, base64EncodedPublicKey_LIVE);
        iabHelper.startSetup(new IabHelper.OnBillingSetupFinishedListener() {

            @Override
            public void onBillingSetupFinished(final IabResult result) {
                Logger.debug(TAG, "onBillingSetupFinished result " + result);
                if (result.isFailure()) {
                    synchronized (storeSetupMutex) {
                        storeSetupMutex.notifyAll();
                    }
                    // 1 = user canceled
                    if (result.getResponse() == 1) {
                        if (!hasGoogleAccounts()) {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onServiceInitializationFailed(
                                        StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_MISSING_GOOGLE_ACCOUNTS);
                            }
                        } else {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onServiceInitializationFailed(
                                        StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_UNKNOWN_REASON);
                            }
                        }
                    } else {
                        for (final StoreServiceWrapperListener listener : listeners) {
                            listener.onServiceInitializationFailed(
                                    StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_UNKNOWN_REASON);
                        }
                    }
                    return;
                }
                synchronized (storeSetupMutex) {
                    storeSetupMutex.notifyAll();
                }
                // Iterates over a copy, so a listener that adds or removes listeners inside its
                // success callback does not disturb the loop.
                for (final StoreServiceWrapperListener listener : new ArrayList<StoreServiceWrapperListener>(listeners)) {
                    listener.onServiceInitializationSuccess();
                }

            }
        });
    }

    /**
     * Same setup as setupHelper, but it disposes any existing helper first. On success it only
     * wakes the waiter and sends no success callback to listeners.
     */
    private void reSetupHelper() {
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        iabHelper = new IabHelper(context, base64EncodedPublicKey_LIVE);
        iabHelper.startSetup(new IabHelper.OnBillingSetupFinishedListener() {

            @Override
            public void onBillingSetupFinished(final IabResult result) {
                Logger.debug(TAG, "onBillingSetupFinished result " + result);
                if (result.isFailure()) {
                    synchronized (storeSetupMutex) {
                        storeSetupMutex.notifyAll();
                    }
                    // 1 = user canceled
                    if (result.getResponse() == 1) {
                        if (!hasGoogleAccounts()) {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onServiceInitializationFailed(
                                        StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_MISSING_GOOGLE_ACCOUNTS);
                            }
                        } else {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onServiceInitializationFailed(
                                        StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_UNKNOWN_REASON);
                            }
                        }
                    } else {
                        for (final StoreServiceWrapperListener listener : listeners) {
                            listener.onServiceInitializationFailed(
                                    StoreServiceWrapperListener.ERROR_WHILE_INITIALIZING_FAILED_BECAUSE_OF_UNKNOWN_REASON);
                        }
                    }
                    return;
                }
                synchronized (storeSetupMutex) {
                    storeSetupMutex.notifyAll();
                }
            }
        });
    }

    /**
     * Counts accounts of type "com.google"; an empty array means none.
     */
    private boolean hasGoogleAccounts() {
        final android.accounts.AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType("com.google");
        return accounts.length != 0;
    }

    @Override
    public boolean isBusy() {
        if (iabHelper != null) {
            return iabHelper.isAsyncInProgress();
        }
        return false;
    }

    /**
     * Same result as isBusy; queryInventory uses it to skip a query while another asynchronous
     * helper operation runs.
     */
    public boolean isIabHelperBusy() {

        if (iabHelper != null) {
            return iabHelper.isAsyncInProgress();
        }
        return false;
    }

    public boolean hasUnprocessedRequests() {
        boolean ret = false;

        synchronized (this) {
            if (!requestIds.isEmpty()) {
               ret = true;
            }
        }

        return ret;
    }

    @Override
    public void queryInventory(final List<String> productIds, final int requestId) {
        // wait releases storeSetupMutex, so the setup callback can enter its synchronized block
        // and call notifyAll. After the wait, iabHelper is non-null even if setup failed or the
        // 1000 ms passed, and an interrupt simply ends the wait.
        if (iabHelper == null) {
            synchronized (storeSetupMutex) {
                reSetupHelper();
                try {
                    storeSetupMutex.wait(1000);
                } catch (final InterruptedException e) {
                }
            }
        }

        // When the helper is busy or productIds is empty, the request is dropped with no listener
        // callback; for example, an empty list yields no reply for that requestId.
        if (iabHelper != null && !isIabHelperBusy() && !productIds.isEmpty()) {
            try {
                // Blocking call on the caller's thread, so listeners are notified on that thread.
                final Inventory inventory = iabHelper.queryInventory(true, productIds);
                if (inventory != null) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onQueryInventorySuccess(inventory, requestId);
                    }
                } else if (hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onQueryInventoryFailed(1012, null, requestId);
                    }
                }
            } catch (final IabException exception) {
                Logger.error(TAG, exception);
                for (final StoreServiceWrapperListener listener : listeners) {
                    listener.onQueryInventoryFailed(1012, null, requestId);
                }
            }
        }
    }

    /**
     * Starts the subscription flow with the product's external id and userId. The result reaches
     * the anonymous listener only after handleResult feeds the activity result to the helper, and
     * requestId is echoed back to listeners.
     */
    @Override
    public void makeSubscriptionPurchase(final Activity activity, Product product,
            String userId, final int requestId) {
        if (iabHelper != null) {
            try {
                iabHelper.launchSubscriptionPurchaseFlow(activity, product.getExternalProductId(),
                        requestId, new IabHelper.OnIabPurchaseFinishedListener() {

                            @Override
                            public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
                                if (result.isFailure()) {
                                    for (final StoreServiceWrapperListener listener : listeners) {
                                        // Google's response code is translated first; for example,
                                        // response 7 reaches listeners as 1005.
                                        listener.onPurchaseFailed(GooglePlayStoreServiceWrapper.this.matchGoogleErrorCodeToSDKErrorCode(result.getResponse()), info, requestId);
                                    }
                                } else {
                                    for (final StoreServiceWrapperListener listener : listeners) {
                                        listener.onPurchaseSuccess(info, requestId);
                                    }
                                }
                            }
                        }, userId);
            } catch (final IllegalStateException exception) {
                // An IllegalStateException from the launch is reported as an initialization
                // failure rather than a purchase failure: 1013 without a Google account, 1003 with
                // one.
                Logger.error(TAG, exception);
                if (!hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1013);
                    }
                } else {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1003);
                    }
                }
            }
        } else {
            // A missing helper gives the same 1013 code as the no-account case.
            for (final StoreServiceWrapperListener listener : listeners) {
                listener.onServiceInitializationFailed(1013);
            }
        }
    }

    /**
     * Mirrors makeSubscriptionPurchase for one-time products through launchPurchaseFlow, with the
     * same callback and error mapping.
     */
    @Override
    public void makePurchase(final Activity activity, Product product, String userId, final int requestId) {
        if (iabHelper != null) {
            try {
                iabHelper.launchPurchaseFlow(activity, product.getExternalProductId(), requestId, new IabHelper.OnIabPurchaseFinishedListener() {

                    @Override
                    public void onIabPurchaseFinished(final IabResult result, final Purchase info) {
                        if (result.isFailure()) {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onPurchaseFailed(GooglePlayStoreServiceWrapper.this.matchGoogleErrorCodeToSDKErrorCode(result.getResponse()), info, requestId);
                            }
                        } else {
                            for (final StoreServiceWrapperListener listener : listeners) {
                                listener.onPurchaseSuccess(info, requestId);
                            }
                        }
                    }
                }, userId);
            } catch (final IllegalStateException exception) {
                Logger.error(TAG, exception);
                if (!hasGoogleAccounts()) {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1013);
                    }
                } else {
                    for (final StoreServiceWrapperListener listener : listeners) {
                        listener.onServiceInitializationFailed(1003);
                    }
                }
            }
        } else {
            for (final StoreServiceWrapperListener listener : listeners) {
                listener.onServiceInitializationFailed(1013);
            }
        }
    }

    @Override
    public void consumePurchase(Order order, int requestId) {
        // Only Purchase orders can be consumed; any other Order type is logged and dropped without
        // a listener callback.
        if (order instanceof Purchase) {
            consumePurchase((Purchase) order, requestId);
        } else {
            Logger.debug(TAG, "Order if not of type Purchase, cannot handle it");
        }

    }

    /**
     * Consumes synchronously on the caller's thread and reports success through onPurchaseSuccess
     * with the consumed purchase. An IabException becomes failure 1010, and a null helper produces
     * no callback.
     */
    private void consumePurchase(Purchase purchase, final int requestId) {
        if (iabHelper != null) {
            try {
                iabHelper.consume(purchase);
                for (StoreServiceWrapperListener listener : listeners) {
                    listener.onPurchaseSuccess(purchase, requestId);
                }
            } catch (final IabException exception) {
                Logger.error(TAG, exception);
                for (final StoreServiceWrapperListener listener : listeners) {
                    listener.onPurchaseFailed(1010, purchase, requestId);
                }
            }
        }

    }

    // Maps Google Play billing response codes to the store SDK error codes
    private int matchGoogleErrorCodeToSDKErrorCode(final int errorCode) {
        // Any response not listed keeps 1000; for example, 0 or 2 both map to 1000.
        int error = 1000;
        switch (errorCode) {

            case 1: // user canceled
                error = 1002;
                break;

            case 3: // billing unavailable
                error = 1004;
                break;

            case 4: // item unavailable
                error = 1008;
                break;

            case 5: // developer error
            case 6: // error
                error = 1006;
                break;

            case 7: // item already owned
                error = 1005;
                break;

            case 8: // item not owned
                error = 1007;
                break;
        }
        return error;
    }

    @Override
    public void destroy() {
        // Listeners are cleared before the helper is disposed, so nothing is notified during
        // teardown.
        listeners.clear();
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void handleResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debug(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + GeneralUtil.showIntentData(data));
        if (iabHelper != null) {
            // With no UIHandler, the result is handled directly on the calling thread.
            if (uiHandler == null) {
                iabHelper.handleActivityResult(requestCode, resultCode, data);
                return;
            }

            uiHandler.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Reads the field into a local when the runnable runs, so a release between
                    // posting and running skips the call instead of dereferencing null.
                    final IabHelper helper = iabHelper;
                    if (helper != null) {
                        helper.handleActivityResult(requestCode, resultCode, data);
                    }
                }
            });
        }
    }

    @Override
    public void addStoreServiceWrapperListener(StoreServiceWrapperListener listener) {
        // The contains check keeps each listener registered once, so it is not notified twice per
        // event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void release() {
        // Unlike destroy and cleanUp, this keeps the listeners, so a later initializeService
        // rebuilds the helper and reports to the same listeners.
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    @Override
    public void removeStoreServiceWrapperListener(StoreServiceWrapperListener listener) {
        listeners.remove(listener);
    }

    /**
     * Like release() and destroy(), iabHelper is set to null here.
     */
    @Override
    public void cleanUp() {
        if (iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
        // Also empties the listener list, leaving the same end state as destroy.
        if (!listeners.isEmpty()) {
            listeners.clear();
        }
    }

    @Override
    public Type getMapType() {
        // The anonymous TypeToken subclass keeps the generic type HashMap<String, Purchase>, which
        // erasure would otherwise lose, so Gson can deserialize a map of purchases.
        return new TypeToken<HashMap<String, Purchase>>() {
        }.getType();
    }

    @Override
    public void setGartaBexApi(GartaBexAPI api) {
        this.gartaBexAPI = api;

    }
}
