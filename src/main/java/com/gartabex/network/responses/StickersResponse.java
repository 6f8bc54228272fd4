package com.gartabex.network.responses;

/**
 * The sticker packs the user is entitled to.
 */
public class StickersResponse extends Response {

    @Override
    public Class<?> getResponseBodyClass() {
        return StickersEntitlement.class;
    }
}
