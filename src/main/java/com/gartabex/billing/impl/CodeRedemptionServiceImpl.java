/*
 * Redeems a code on a new thread named RedeemCode. It builds the request through RedeemCodeFactory
 * and sends it; if the server takes the code, it saves the SIM as activated with the time and
 * serial number. It then logs an analytics event, refetches the logged-in user and answers the
 * handler. The handler's message carries the HTTP status as what, and the parsed body only when
 * the code was taken. If the request cannot be built or the SIM serial is missing, it ends early
 * with UNSUPPORTED_TYPE and a null obj.
 */
package com.gartabex.billing.impl;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.billing.RedeemCodeFactory;
import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.RedeemCodeSuccessInformation;
import com.gartabex.network.responses.Response;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.TimeTrackingUtil;

import java.util.HashMap;

/**
 * Redeems a code with the request the RedeemCodeFactory builds for its type: a SIM activation code
 * goes to the SIM card's resource,
 * and the SIM is kept as activated once the server takes the code. The user is fetched again after,
 * as a code may change what the user holds.
 */
public class CodeRedemptionServiceImpl implements CodeRedemptionService {

    /** The what of an answer for a code type this device can't redeem. */
    public static final int UNSUPPORTED_TYPE = -1;

    private final NetworkService networkService;
    private final MvnoService mvnoService;
    private final NPAnalyticsManager npAnalyticsManager;
    private final UserService userService;
    private final StorageWrapper storage;
    private final RedeemCodeFactory redeemCodeFactory;
    private final UrlHelper urlHelper;

    public CodeRedemptionServiceImpl(NetworkService networkService, MvnoService mvnoService,
                                     NPAnalyticsManager npAnalyticsManager, UserService userService,
                                     StorageWrapper storage, RedeemCodeFactory redeemCodeFactory, UrlHelper urlHelper) {
        this.networkService = networkService;
        this.mvnoService = mvnoService;
        this.npAnalyticsManager = npAnalyticsManager;
        this.userService = userService;
        this.storage = storage;
        this.redeemCodeFactory = redeemCodeFactory;
        this.urlHelper = urlHelper;
    }

    @Override
    public void redeemCode(final int type, final String code, final BaseResponseHandler handler) {
        // Each redemption gets its own plain thread rather than a pool, so the network call and
        // the synchronous user fetch stay off the caller's thread, and two calls run side by side.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only TYPE_SIM_ACTIVATION reads the serial; for any other type serial stays null,
                // so the check below answers UNSUPPORTED_TYPE, and the same happens when the SIM
                // reports no serial.
                String serial = type == TYPE_SIM_ACTIVATION ? mvnoService.getSimSerialNumber() : null;
                GartabexRequest built = redeemCodeFactory.getRequestFactory(type, code);
                if (built == null || serial == null) {
                    reply(handler, UNSUPPORTED_TYPE, null);
                    return;
                }
                Response response = networkService.send(built, new JsonResponse(RedeemCodeSuccessInformation.class));
                boolean redeemed = urlHelper.isSuccessful(response);
                if (redeemed) {
                    // The three saves record the status as the ordinal of ACTIVATED, the moment it
                    // changed and the SIM serial it belongs to.
                    storage.saveSimStatus(MvnoService.SimCodeStatus.ACTIVATED.ordinal());
                    storage.saveSimStatusTimeStamp(TimeTrackingUtil.getCurrentTime());
                    storage.saveSimStatusSerialNumber(serial);
                }
                HashMap<String, String> attributes = new HashMap<>();
                attributes.put("type", String.valueOf(type));
                // The status is logged whatever the outcome; for example, a refused SIM code logs
                // type "1" with its HTTP status under codeRefused.
                attributes.put("status", String.valueOf(response.getResponseCode()));
                npAnalyticsManager.logEvent(redeemed ? "codeRedeemed" : "codeRefused", attributes);
                User user = userService.getLoggedInUser();
                // The user is fetched only after a taken code and only when someone is logged in,
                // and the fetch finishes before the handler is answered.
                if (redeemed && user != null) {
                    userService.fetchUserSync(user.getUserId());
                }
                reply(handler, response.getResponseCode(), redeemed ? response.getResponseBody() : null);
            }
        }, "RedeemCode").start();
    }

    /**
     * A null handler means no answer is sent; the redemption, saves and logging still run.
     */
    private static void reply(BaseResponseHandler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}
