package com.gartabex.data.impl;

import android.graphics.Bitmap;

/**
 * The server's answer to a media upload (the media's URL and MIME type), with the bitmap once it
 * is loaded.
 */
public class ImageUpload {

    private String mediaUrl;

    private String mimeType;

    private transient Bitmap bitmap;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
