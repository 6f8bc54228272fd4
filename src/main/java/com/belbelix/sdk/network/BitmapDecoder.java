/*
 * Decodes an image stream into a Bitmap sized to fit the shorter screen side and a byte budget,
 * returning null on read failure or out-of-memory. The stream is buffered once so the bytes can be
 * decoded twice: a bounds-only pass gives the dimensions, and a real pass uses a sample size
 * derived from them. A shared static lock lets only one decode run at a time.
 */
package com.belbelix.sdk.network;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

final class BitmapDecoder {

    private static final Object LOCK = new Object();

    /**
     * Integer division: 3000 to 1000 gives 3, while 1500 to 1000 gives 1. A zero target or an
     * image no wider than the target gives 1, which also avoids dividing by zero.
     */
    private static int calculateSampleSize(int originalWidth, int targetWidth) {
        if (targetWidth != 0 && originalWidth > targetWidth) {
            return originalWidth / targetWidth;
        }
        return 1;
    }

    /**
     * Estimated memory footprint of the decoded bitmap, assuming 4 bytes per pixel.
     */
    private static long estimateByteCount(@NonNull BitmapFactory.Options options) {
        // The 4L makes the product long, so large dimensions cannot overflow int.
        return 4L * options.outWidth * options.outHeight;
    }

    @Nullable
    static Bitmap decode(@NonNull InputStream stream) {
        // Serialises every decode, so at most one full byte array and bitmap are in flight at
        // once.
        synchronized (LOCK) {
            try {
                return decodeScaled(stream);
            } catch (IOException e) {
                return null;
            } catch (OutOfMemoryError e) {
                return null;
            }
        }
    }

    @Nullable
    private static Bitmap decodeScaled(@NonNull InputStream stream) throws IOException {
        final byte[] bytes = IOUtils.toByteArray(stream);
        final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        final int minScreenSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Example: a 2000x1000 image on a screen whose shorter side is 1080 has ratio 0.5 and is
        // clamped to 1080x540.
        final float aspectRatio = (float) options.outHeight / options.outWidth;
        final int originalWidth = options.outWidth;

        if (options.outWidth > minScreenSide) {
            options.outWidth = minScreenSide;
            options.outHeight = (int) (minScreenSide * aspectRatio);
        }

        // shrink until the decoded bitmap fits in 2 MB
        while (estimateByteCount(options) > 2097152L) {
            options.outWidth = (int) (options.outWidth * 0.9F);
            options.outHeight = (int) (options.outHeight * 0.9F);
        }

        options.inJustDecodeBounds = false;
        // The reduced outWidth only chooses the sample size. In the example, 2000 / 972 gives 2,
        // so the real decode reads every second pixel.
        options.inSampleSize = calculateSampleSize(originalWidth, options.outWidth);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }
}
