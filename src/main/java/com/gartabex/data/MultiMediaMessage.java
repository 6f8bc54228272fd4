package com.gartabex.data;

/**
 * A message carrying media (image, audio, sticker, gif): the media's URL, its decryption key,
 * MIME type and asset type, and for SMS the text sent along.
 */
public class MultiMediaMessage extends Message {

    private String mediaUrl;

    private String key;

    private String mimeType;

    private String assetType;

    private String smsAsset;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getKey() {
        return key;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getAssetType() {
        return assetType;
    }

    public String getSmsAsset() {
        return smsAsset;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }
}
