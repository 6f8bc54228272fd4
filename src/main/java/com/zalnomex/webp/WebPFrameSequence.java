package com.zalnomex.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalnomex.framesequence.FrameSequence;

/**
 * A WebP image decoded by the platform's BitmapFactory; bytes it can't decode are refused.
 */
public class WebPFrameSequence extends FrameSequence {
    private final Bitmap bitmap;

    public WebPFrameSequence(byte[] bytes) {
        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("undecodable WebP data, " + bytes.length + " bytes");
        }
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }
}
