package com.gartabex.data.impl;

import com.gartabex.multimedia.ImageLoaderService;

/**
 * A media item waiting to be sent with a message: the local file (a path or file URI), its MIME
 * type and asset type.
 */
public class PendingMultiMediaMessage {

    private final String localPath;

    private final String mimeType;

    private final ImageLoaderService.MultiMediaAssetType assetType;

    public PendingMultiMediaMessage(String localPath, String mimeType, ImageLoaderService.MultiMediaAssetType assetType) {
        this.localPath = localPath;
        this.mimeType = mimeType;
        this.assetType = assetType;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public ImageLoaderService.MultiMediaAssetType getAssetType() {
        return assetType;
    }
}
