package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawable (the served AAR decodes in native code that
 * can't load on this JVM): shows the image's first frame, decoded by Android's BitmapFactory, and
 * refuses bytes that are no image.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(null, decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("not an image");
        }
        return bitmap;
    }
}
