package com.gartabex.billing;

/**
 * The sticker store (implemented by StickerStoreServiceImpl).
 */
public interface StickerStoreService {
}
