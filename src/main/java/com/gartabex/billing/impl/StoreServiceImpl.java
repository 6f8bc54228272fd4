/*
 * Loads the products on sale and registers each store purchase with the server, then refetches the
 * user so that entitlements come from the server. The constructor subscribes to the
 * StoreServiceWrapper, which calls back onPurchaseSuccess or onPurchaseFailed. Purchase outcomes,
 * setup failures and replayed registrations all go to the registered purchase handlers, with a
 * status as what and the Order as obj. A registration answered with status 0 or 5xx is saved per
 * user and sent again on the next onLoginSuccess, which also starts the store's setup the first
 * time. destroy unsubscribes and drops the handlers.
 */
package com.gartabex.billing.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.Order;
import com.gartabex.billing.Product;
import com.gartabex.billing.StoreService;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.requests.Purchase;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.user.UserService;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * The store: the products on sale from the server; a purchase made through the StoreServiceWrapper
 * is registered with the server, which checks the store's receipt and its signature and grants the
 * entitlements. The user is then fetched again, so what the user holds comes only from the server.
 * A registration the server could not be reached for is kept for the user and sent again at the
 * next login; one the server refuses is reported and dropped.
 */
public class StoreServiceImpl implements StoreService, AuthenticationListener, Destroyable,
        StoreServiceWrapper.StoreServiceWrapperListener {

    private static final String TAG = "StoreServiceImpl";
    private static final String PLATFORM = "android";
    /** The what of a purchase answer when no user is logged in. */
    public static final int NOT_LOGGED_IN = -1;

    private final NPAnalyticsManager npAnalyticsManager;
    private final UserService userService;
    private final NetworkService networkService;
    private final StoreServiceWrapper storeServiceWrapper;
    private final StorageWrapper storage;
    private final ExecutorService executor;
    private final UIHandler uiHandler;
    private final DeviceConfiguration deviceConfiguration;
    private final FirebaseConfigService firebaseConfigService;
    /**
     * A copy-on-write list lets notifyPurchase loop on executor threads while handlers are added
     * or removed elsewhere; each loop sees a snapshot and throws no
     * ConcurrentModificationException.
     */
    private final List<BaseResponseHandler> purchaseHandlers = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    /** Whether the store's setup was asked for and has not failed. */
    private volatile boolean storeSetUp;

    public StoreServiceImpl(NPAnalyticsManager npAnalyticsManager, UserService userService,
                            NetworkService networkService, StoreServiceWrapper storeServiceWrapper,
                            StorageWrapper storage, ExecutorService executor, UIHandler uiHandler,
                            DeviceConfiguration deviceConfiguration, FirebaseConfigService firebaseConfigService) {
        this.npAnalyticsManager = npAnalyticsManager;
        this.userService = userService;
        this.networkService = networkService;
        this.storeServiceWrapper = storeServiceWrapper;
        this.storage = storage;
        this.executor = executor;
        this.uiHandler = uiHandler;
        this.deviceConfiguration = deviceConfiguration;
        this.firebaseConfigService = firebaseConfigService;
        // Subscribing here lets the wrapper's callbacks reach this object as soon as it is built;
        // destroy undoes it.
        storeServiceWrapper.addStoreServiceWrapperListener(this);
    }

    @Override
    public void loadProducts(final String productType, final BaseResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                UrlHelper urlHelper = networkService.getUrlHelper();
                // The locale string comes from Locale.getDefault, for example en_US.
                Response response = networkService.send(new GartabexRequest(urlHelper.getProductListUrl(null, null,
                        productType, 0, Locale.getDefault().toString()), UrlHelper.HTTP_GET, null),
                        new JsonResponse(JsonObject.class));
                // The handler gets an empty list, never null, when the call fails or the body has
                // no _embedded section; the load time is saved only when products were parsed.
                List<Product> products = Collections.emptyList();
                JsonObject body = (JsonObject) response.getResponseBody();
                if (urlHelper.isSuccessful(response) && body != null && body.has("_embedded")) {
                    products = new ArrayList<>();
                    // Gson maps each element of _embedded.products onto Product, whose only field
                    // is externalProductId.
                    for (JsonElement product : body.getAsJsonObject("_embedded").getAsJsonArray("products")) {
                        products.add(gson.fromJson(product, Product.class));
                    }
                    storage.saveProductsLoadedTimeStamp(TimeTrackingUtil.getCurrentTime());
                }
                reply(handler, response.getResponseCode(), products);
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void purchase(Object resultHandler, Product product, int requestCode) {
        // Without a logged-in user no purchase is started, and every purchase handler hears
        // NOT_LOGGED_IN with a null order.
        User user = userService.getLoggedInUser();
        if (user == null) {
            notifyPurchase(NOT_LOGGED_IN, null);
            return;
        }
        // The user id goes to the wrapper along with the product and the request code; the result
        // comes back later through onPurchaseSuccess or onPurchaseFailed, not from this call.
        storeServiceWrapper.makePurchase(resultHandler, product, user.getUserId(), requestCode);
    }

    @Override
    public void registerPurchaseHandler(BaseResponseHandler handler) {
        purchaseHandlers.add(handler);
    }

    @Override
    public void unRegisterPurchaseHandler(BaseResponseHandler handler) {
        purchaseHandlers.remove(handler);
    }

    private void notifyPurchase(int what, Order order) {
        for (BaseResponseHandler handler : purchaseHandlers) {
            reply(handler, what, order);
        }
    }

    private static void reply(BaseResponseHandler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /** The store's own id of the order: its order id, else its purchase token. */
    private static String orderId(Order order) {
        // Reads orderId if the receipt has it, else purchaseToken; with neither present the result
        // is null. This id is the key under which failed registrations are saved.
        JsonObject receipt = new JsonParser().parse(order.getOriginalJson()).getAsJsonObject();
        JsonElement id = receipt.has("orderId") ? receipt.get("orderId") : receipt.get("purchaseToken");
        return id == null ? null : id.getAsString();
    }

    /**
     * Registers the order with the server on the calling thread.
     *
     * @return the HTTP status (0 when the server was not reached)
     */
    private int registerPurchase(User user, Order order) {
        UrlHelper urlHelper = networkService.getUrlHelper();
        // The receipt and its signature go to the server unchanged, with the platform set to
        // android, so that the server can check them itself.
        Purchase purchase = new Purchase(PLATFORM, user.getUserId(), order.getOriginalJson(), order.getSignature(),
                order.getSku(), orderId(order));
        Response response = networkService.send(new GartabexRequest(urlHelper.getRegisterPurchaseUrl(),
                UrlHelper.HTTP_POST, purchase), new JsonResponse(JsonObject.class));
        HashMap<String, String> attributes = new HashMap<>();
        attributes.put("product", order.getSku());
        attributes.put("status", String.valueOf(response.getResponseCode()));
        // Each attempt, whether a first try or a replay, logs one purchaseRegistration event with
        // the SKU and the status.
        npAnalyticsManager.logEvent("purchaseRegistration", attributes);
        return response.getResponseCode();
    }

    /** The server was not reached or failed: the registration may be sent again. */
    private static boolean isRetriable(int code) {
        // For example, 0 or 503 is kept for a later retry, while 200 or 400 is final.
        return code == 0 || code >= 500;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Order> failedRegistrations(User user) {
        // Reads this user's saved map of order id to Order, passing the wrapper's map type to
        // storage.
        return storage.getSavedFailedPurchaseRegistrations(user, storeServiceWrapper.getMapType());
    }

    @Override
    public void onPurchaseSuccess(final Order order, int requestCode) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                User user = userService.getLoggedInUser();
                if (user == null) {
                    notifyPurchase(NOT_LOGGED_IN, order);
                    return;
                }
                int code = registerPurchase(user, order);
                // A retriable outcome saves the order under its order id, so a repeat of the same
                // order replaces its entry rather than adding a second one.
                if (isRetriable(code)) {
                    Map<String, Order> failed = failedRegistrations(user);
                    failed.put(orderId(order), order);
                    storage.saveFailedPurchaseRegistrationsForUser(user, failed);
                } else if (networkService.getUrlHelper().isSuccessful(code)) {
                    userService.fetchUserSync(user.getUserId());
                }
                // Handlers hear the server status in every branch, so a status of 0 or 5xx tells
                // them the order was saved for a retry.
                notifyPurchase(code, order);
            }
        });
    }

    @Override
    public void onPurchaseFailed(int errorCode, Order order, int requestCode) {
        // Store failures never reach the server; the store's error code goes straight to the
        // handlers.
        Logger.error(TAG, "purchase failed: " + errorCode);
        notifyPurchase(errorCode, order);
    }

    @Override
    public void onServiceInitializationSuccess() {
    }

    @Override
    public void onServiceInitializationFailed(int errorCode) {
        // Clearing the flag lets the next login ask for setup again; the handlers hear the error
        // code with a null order.
        storeSetUp = false;
        Logger.error(TAG, "store setup failed: " + errorCode);
        notifyPurchase(errorCode, null);
    }

    @Override
    public void onQueryInventorySuccess(Object inventory, int requestCode) {
    }

    @Override
    public void onQueryInventoryFailed(int errorCode, Object inventory, int requestCode) {
    }

    @Override
    public void onRegistrationSuccess() {
    }

    @Override
    public void onRegistrationFailed(int errorCode, int errorSubCode) {
    }

    /** Sets the store up (once) and sends the registrations kept from before again. */
    @Override
    public void onLoginSuccess(final User user, boolean isRegistrationEvent, boolean isRetry) {
        // The flag is set before initializeService, so later logins skip setup unless a failure
        // has reset it.
        if (!storeSetUp) {
            storeSetUp = true;
            storeServiceWrapper.initializeService();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The replay runs on the executor after every login, whatever the event flags say.
                Map<String, Order> failed = failedRegistrations(user);
                if (failed.isEmpty()) {
                    return;
                }
                boolean granted = false;
                for (Map.Entry<String, Order> entry : failed.entrySet()) {
                    int code = registerPurchase(user, entry.getValue());
                    // Final outcomes are reported and dropped from the map; retriable ones stay
                    // for the next login.
                    if (!isRetriable(code)) {
                        failed.remove(entry.getKey());
                        // granted turns true if any replayed order succeeded, so the user is
                        // fetched once after the loop rather than once per order.
                        granted |= networkService.getUrlHelper().isSuccessful(code);
                        notifyPurchase(code, entry.getValue());
                    }
                }
                // The map is written back after the loop even when nothing changed.
                storage.saveFailedPurchaseRegistrationsForUser(user, failed);
                if (granted) {
                    userService.fetchUserSync(user.getUserId());
                }
            }
        });
    }

    @Override
    public void onLoginFailed(int errorCode, int errorSubCode) {
    }

    @Override
    public void onLoggedOut(User user, int errorSubCode) {
    }

    @Override
    public void destroy() {
        // After this, no wrapper callbacks arrive and no handler is told of purchases.
        storeServiceWrapper.removeStoreServiceWrapperListener(this);
        purchaseHandlers.clear();
    }
}
