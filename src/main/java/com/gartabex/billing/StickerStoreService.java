package com.gartabex.billing;

import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.responses.StickersEntitlement;

/**
 * The sticker store (implemented by StickerStoreServiceImpl).
 */
public interface StickerStoreService {

    /**
     * The sticker packs the user is entitled to, from the server; obj is the StickersEntitlement.
     */
    void fetchStickers(String locale, BaseResponseHandler handler);

    /**
     * The packs as last fetched.
     */
    StickersEntitlement getStickers();
}
