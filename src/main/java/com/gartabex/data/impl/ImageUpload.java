package com.gartabex.data.impl;

import android.graphics.Bitmap;

/**
 * The server's answer to a media upload, with the bitmap once it is loaded.
 */
public class ImageUpload {

    private transient Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }
}
