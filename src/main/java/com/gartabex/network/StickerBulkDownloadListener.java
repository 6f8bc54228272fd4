package com.gartabex.network;

/**
 * Told when the last sticker of a bulk download has arrived or failed.
 */
public interface StickerBulkDownloadListener {

    void onStickersDownloaded();

    void onStickerFailed();
}
