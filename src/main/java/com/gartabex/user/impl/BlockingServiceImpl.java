/*
 * Answers whether a JID is blocked by fetching the whole block list from the backend on every call
 * and scanning it; nothing is cached between calls. The GET goes through NetworkService, and its
 * body is read as a raw JsonObject through the private BlocksResponse type.
 */
package com.gartabex.user.impl;

import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.Response;
import com.gartabex.npi.UIHandler;
import com.gartabex.user.BlockingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Contacts the user has blocked, as the backend lists them (getListBlockingUrl: "_embedded"
 * "blocks", each with its "jid").
 */
public class BlockingServiceImpl implements BlockingService {

    private final NetworkService networkService;
    private final UrlHelper urlHelper;
    private final UIHandler uiHandler;

    public BlockingServiceImpl(NetworkService networkService, UrlHelper urlHelper, UIHandler uiHandler) {
        this.networkService = networkService;
        this.urlHelper = urlHelper;
        this.uiHandler = uiHandler;
    }

    private static final class BlocksResponse extends Response {
        @Override
        public Class<?> getResponseBodyClass() {
            return JsonObject.class;
        }
    }

    @Override
    public boolean isBlocked(String jid) {
        // The request goes out before any check, so a null jid still costs one round trip.
        BlocksResponse response = networkService.send(
                new GartabexRequest(urlHelper.getListBlockingUrl(), UrlHelper.HTTP_GET, null), new BlocksResponse());
        // Every failure path answers false, so callers can't tell "not blocked" from "couldn't
        // ask".
        if (jid == null || !urlHelper.isSuccessful(response) || !(response.getResponseBody() instanceof JsonObject)) {
            return false;
        }
        // The body must hold "_embedded" with a "blocks" array; if "_embedded" is missing the call
        // returns false rather than failing.
        JsonObject embedded = ((JsonObject) response.getResponseBody()).getAsJsonObject("_embedded");
        if (embedded == null || !embedded.has("blocks")) {
            return false;
        }
        for (JsonElement block : embedded.getAsJsonArray("blocks")) {
            // Case is ignored, so "Bob@host" matches "bob@host"; the first match ends the scan.
            if (jid.equalsIgnoreCase(block.getAsJsonObject().get("jid").getAsString())) {
                return true;
            }
        }
        return false;
    }
}
