/*
 * Sends invitations for a logged-in user on the executor: it posts the addresses, the message and
 * the user's stored number as fromNumber to the user's invite URL, reads how many were sent from
 * the JSON answer, logs an analytics event when any were, and answers the handler with the HTTP
 * status as what and the count as obj.
 */
package com.gartabex.contacts.impl;

import com.google.gson.JsonObject;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.InviteService;
import com.gartabex.data.User;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Invitations: the server sends them to the addresses given, from the user's number when the user
 * has one.
 */
public class InviteServiceImpl implements InviteService, Destroyable {

    /** The what of an answer when no user is logged in. */
    public static final int NOT_LOGGED_IN = -1;

    private final UserService userService;
    private final NetworkService networkService;
    /**
     * Supplies the sender number; per TptnService it is null when no number has been given, and
     * then fromNumber goes out as null.
     */
    private final TptnService tptnService;
    private final StorageWrapper storage;
    private final NPAnalyticsWrapper npAnalyticsWrapper;
    private final ExecutorService executor;

    public InviteServiceImpl(UserService userService, NetworkService networkService, TptnService tptnService,
                             StorageWrapper storage, NPAnalyticsWrapper npAnalyticsWrapper, ExecutorService executor) {
        this.userService = userService;
        this.networkService = networkService;
        this.tptnService = tptnService;
        this.storage = storage;
        this.npAnalyticsWrapper = npAnalyticsWrapper;
        this.executor = executor;
    }

    @Override
    public void invite(final List<String> addresses, final String message, final BaseResponseHandler handler) {
        // The network send blocks, so the whole exchange runs on the executor and the caller
        // returns at once.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                User user = userService.getLoggedInUser();
                // Without a logged-in user no request is sent; the handler gets what NOT_LOGGED_IN
                // (-1) with obj 0, not null.
                if (user == null) {
                    reply(handler, NOT_LOGGED_IN, 0);
                    return;
                }
                // A LinkedHashMap keeps the keys in insertion order: addresses, message,
                // fromNumber.
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("addresses", addresses);
                body.put("message", message);
                body.put("fromNumber", tptnService.getTptnNumber());
                UrlHelper urlHelper = networkService.getUrlHelper();
                Response response = networkService.send(new GartabexRequest(urlHelper.getInviteUrl(user.getUserId()),
                        UrlHelper.HTTP_POST, body), new JsonResponse(JsonObject.class));
                JsonObject answer = (JsonObject) response.getResponseBody();
                // The count is 0 for a failed status, an unparsed body or an answer without
                // "sent"; a successful {"sent":3} gives 3.
                int sent = urlHelper.isSuccessful(response) && answer != null && answer.has("sent")
                        ? answer.get("sent").getAsInt() : 0;
                // The analytics wrapper may be null, and an event is logged only when at least one
                // invitation went out.
                if (sent > 0 && npAnalyticsWrapper != null) {
                    HashMap<String, String> attributes = new HashMap<>();
                    attributes.put("count", String.valueOf(sent));
                    npAnalyticsWrapper.buildLogEvent("inviteSent", attributes);
                }
                // obj is the count boxed as an Integer, so it is 0 on failure rather than null.
                reply(handler, response.getResponseCode(), sent);
            }
        });
    }

    private static void reply(BaseResponseHandler handler, int what, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    @Override
    public void destroy() {
    }
}
