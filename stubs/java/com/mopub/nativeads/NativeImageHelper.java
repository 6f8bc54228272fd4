package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MoPub's native image cache (MoPub is not served): downloads an ad's images on a
 * worker thread into an in-memory cache, where the renderer takes them from, and answers on the
 * main thread.
 */
public class NativeImageHelper {

    public interface ImageListener {
        void onImagesCached();

        void onImagesFailedToCache(NativeErrorCode errorCode);
    }

    private static final Map<String, Bitmap> CACHE = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /**
     * The context argument is ignored here, whereas MoPub's helper uses it to reach its shared
     * image loader.
     */
    public static void preCacheImages(Context context, List<String> imageUrls, final ImageListener imageListener) {
        final List<String> urls = new ArrayList<>(imageUrls);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean cached = true;
                for (String url : urls) {
                    try {
                        byte[] data = download(url);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap == null) {
                            cached = false;
                            break;
                        }
                        CACHE.put(url, bitmap);
                    } catch (IOException e) {
                        cached = false;
                        break;
                    }
                }
                final boolean done = cached;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            imageListener.onImagesCached();
                        } else {
                            imageListener.onImagesFailedToCache(NativeErrorCode.IMAGE_DOWNLOAD_FAILURE);
                        }
                    }
                });
            }
        }, "mopub-images").start();
    }

    static Bitmap getCachedImage(String url) {
        return url == null ? null : CACHE.get(url);
    }

    static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
