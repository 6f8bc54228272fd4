package com.gartabex.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.gartabex.multimedia.ImageLoaderService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Where media files go, and images made ready for upload.
 */
public class MediaUtil {

    /** The largest upload, in bytes. */
    public static final int maxImageSize = 10 * 1024 * 1024;

    /** The longest side of an uploaded image, in pixels. */
    private static final int MAX_IMAGE_SIDE = 1280;

    private static final String APP_DIRECTORY = "GartaBex";

    /**
     * @return the URI of the file name in directory when that is an absolute path, else in the
     * app's folder directory on external storage (the folder is made when missing)
     */
    public static Uri createOutputUri(String name, String directory) {
        File folder = new File(directory).isAbsolute() ? new File(directory)
                : new File(Environment.getExternalStorageDirectory(), APP_DIRECTORY + File.separator + directory);
        folder.mkdirs();
        return Uri.fromFile(new File(folder, name));
    }

    /**
     * Scales the image at the URI's path down to at most MAX_IMAGE_SIDE pixels a side, writes it
     * in the content type's format (PNG for image/png, else JPEG) and encrypts that with the key.
     *
     * @return the encrypted file
     */
    public static File downscaleAndEncryptBitmap(Context context, String uri, ImageLoaderService.MultiMediaAssetType type,
                                                 String contentType, String cipherKey) throws Exception {
        String path = Uri.parse(uri).getPath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("Can't decode " + uri);
        }
        float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        boolean png = "image/png".equalsIgnoreCase(contentType);
        File scaled = File.createTempFile("upload_" + type, png ? ".png" : ".jpeg", context.getCacheDir());
        FileOutputStream out = new FileOutputStream(scaled);
        try {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        File encrypted = new File(context.getCacheDir(), "encrypted_" + scaled.getName());
        try {
            CryptoUtils.encryptFile(scaled, encrypted, cipherKey);
        } finally {
            scaled.delete();
        }
        return encrypted;
    }
}
