/*
 * Gets the user a phone number from the server, either for a country or for a locale id, and lists
 * the locales numbers come from. Each public request runs on the executor, so the blocking network
 * send in receiveTptn and getAvailableLocales happens off the caller's thread. Both number
 * requests end in receiveTptn, which stores a returned number, bumps the stored change counter,
 * logs an analytics event and answers the handler. Answers go through reply, and getTptnNumber
 * reads the stored number rather than asking the server.
 */
package com.gartabex.configuration.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.data.Tptn;
import com.gartabex.data.TptnLocale;
import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.requests.GetTptnBody;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The user's phone number (TPTN): asked of the server for a country or a locale, kept in storage
 * with the count of numbers given so far.
 */
public class TptnServiceImpl implements TptnService, Destroyable {

    /** The what of an answer when no user is logged in. */
    public static final int NOT_LOGGED_IN = -1;

    private final NetworkService networkService;
    private final UserService userService;
    private final StorageWrapper storage;
    private final FirebaseConfigService firebaseConfigService;
    private final ExecutorService executor;
    private final UIHandler uiHandler;
    private final NPAnalyticsManager npAnalyticsManager;
    /**
     * One Gson instance is reused to turn each locale element of the locales answer into a
     * TptnLocale.
     */
    private final Gson gson = new Gson();

    public TptnServiceImpl(NetworkService networkService, UserService userService, StorageWrapper storage,
                           FirebaseConfigService firebaseConfigService, ExecutorService executor, UIHandler uiHandler,
                           NPAnalyticsManager npAnalyticsManager) {
        this.networkService = networkService;
        this.userService = userService;
        this.storage = storage;
        this.firebaseConfigService = firebaseConfigService;
        this.executor = executor;
        this.uiHandler = uiHandler;
        this.npAnalyticsManager = npAnalyticsManager;
    }

    @Override
    public void requestTptn(final String countryCode, final String deviceUdid, final String recaptchaCode,
                            final BaseResponseHandler handler) {
        // The caller returns at once; the result comes back only as a message to the handler.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                User user = userService.getLoggedInUser();
                // Without a logged-in user no request is sent and the handler gets what
                // NOT_LOGGED_IN (-1) with a null obj.
                if (user == null) {
                    reply(handler, NOT_LOGGED_IN, null);
                    return;
                }
                UrlHelper urlHelper = networkService.getUrlHelper();
                // Besides the caller's country, device id and recaptcha code, the body carries the
                // push token held in storage and the calling platform.
                GetTptnBody body = new GetTptnBody(countryCode, deviceUdid, recaptchaCode, storage.getGcmPushToken(),
                        urlHelper.getCallingPlatform());
                // The URL is built from the user's id, which is why the user must be fetched
                // first.
                receiveTptn(new GartabexRequest(urlHelper.getGetTptnUrl(user.getUserId()), UrlHelper.HTTP_POST, body),
                        handler);
            }
        });
    }

    @Override
    public void requestTptnByLocale(final String localeId, final BaseResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The user is only checked here; the locale URL is built from the locale id alone
                // and the POST has no body.
                if (userService.getLoggedInUser() == null) {
                    reply(handler, NOT_LOGGED_IN, null);
                    return;
                }
                receiveTptn(new GartabexRequest(networkService.getUrlHelper().getNewTPTNByLocaleIdUrl(localeId),
                        UrlHelper.HTTP_POST, null), handler);
            }
        });
    }

    /** Sends the request for a number; a number given is kept and counted. */
    private void receiveTptn(GartabexRequest request, BaseResponseHandler handler) {
        // The answer body is parsed as a Tptn, so getResponseBody is cast to Tptn on the next
        // line.
        Response response = networkService.send(request, new JsonResponse(Tptn.class));
        Tptn tptn = (Tptn) response.getResponseBody();
        // A number counts as given only when the status is a success, the body parsed and it has a
        // phone number; a success status with no phoneNumber is a failure and nothing is stored.
        boolean given = networkService.getUrlHelper().isSuccessful(response) && tptn != null
                && tptn.getPhoneNumber() != null;
        if (given) {
            storage.saveUserTptnNumber(tptn.getPhoneNumber());
            // The counter is read and written back plus one, e.g. a stored 2 becomes 3 after this
            // number.
            storage.saveUserTptnChangeCounter(storage.getCurrentTptnChangeCounter() + 1);
        }
        HashMap<String, String> attributes = new HashMap<>();
        // The status goes to analytics as text, e.g. a 200 answer logs status "200".
        attributes.put("status", String.valueOf(response.getResponseCode()));
        npAnalyticsManager.logEvent(given ? "tptnAssigned" : "tptnFailed", attributes);
        // The what is the HTTP status whether or not a number was given; on failure obj is null.
        reply(handler, response.getResponseCode(), given ? tptn : null);
    }

    @Override
    public void getAvailableLocales(final BaseResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                UrlHelper urlHelper = networkService.getUrlHelper();
                Response response = networkService.send(new GartabexRequest(
                        urlHelper.getAvailableLocales(urlHelper.getCallingPlatform()), UrlHelper.HTTP_GET, null),
                        new JsonResponse(JsonObject.class));
                // On any failure the handler gets this empty list, not null, with the status as
                // what.
                List<TptnLocale> locales = Collections.emptyList();
                JsonObject body = (JsonObject) response.getResponseBody();
                // The locales are read from the answer's "_embedded" object under "locales".
                if (urlHelper.isSuccessful(response) && body != null && body.has("_embedded")) {
                    locales = new ArrayList<>();
                    for (JsonElement locale : body.getAsJsonObject("_embedded").getAsJsonArray("locales")) {
                        locales.add(gson.fromJson(locale, TptnLocale.class));
                    }
                }
                reply(handler, response.getResponseCode(), locales);
            }
        });
    }

    @Override
    public String getTptnNumber() {
        return storage.getCurrentUserTptnNumber();
    }

    /**
     * A null handler means the answer is dropped; otherwise the message carries what and obj to
     * the handler.
     */
    private static void reply(BaseResponseHandler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    @Override
    public void destroy() {
    }
}
