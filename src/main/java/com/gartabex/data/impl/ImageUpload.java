package com.gartabex.data.impl;

import android.graphics.Bitmap;

/**
 * The server's answer to a media upload (the media's URL), with the bitmap once it
 * is loaded.
 */
public class ImageUpload {

    private String mediaUrl;

    private transient Bitmap bitmap;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
