/*
 * Loads a bitmap from a URI string on a worker thread as a Loader task. Http and https URIs are
 * fetched over the network, and content and file URIs are read through the content resolver. load
 * parses the stored string and hands it to one of two nested static helpers. It stores the decoded
 * bitmap in a volatile field for getResult and throws IOException when nothing was decoded. For
 * network responses, a response content factory decodes the body only for 2xx status codes.
 * Cancelling only sets a flag that isLoadCanceled reports; load itself never reads it.
 */
package com.belbelix.sdk.network;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.utils.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

@Keep
public class ImageLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;

    @NonNull
    private final String url;

    /**
     * Volatile so that a cancel set on one thread is seen by any thread that calls isLoadCanceled.
     */
    private volatile boolean isCanceled;

    @Nullable
    private volatile Bitmap result;

    /**
     * The string is stored unparsed, so a malformed or unsupported URI only shows up when load
     * runs.
     */
    public ImageLoadable(@NonNull Context context, @NonNull String uri) {
        this.context = context;
        this.url = uri;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Nullable
    public Bitmap getResult() {
        return result;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @WorkerThread
    @Override
    public void load() throws IOException, InterruptedException {

        final Uri uri = Uri.parse(this.url);
        if (HttpBitmapLoader.isHttpUri(uri)) {
            result = HttpBitmapLoader.fetchBitmap(uri);
        } else if (LocalBitmapLoader.isLocalUri(uri)) {
            result = LocalBitmapLoader.loadFromContentResolver(context, uri);
        }

        // Null here covers an unsupported scheme, a non-2xx response, a resolver that returned no
        // stream, and a decoder that yielded null; all of them end in the same IOException.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }

    }

    @VisibleForTesting
    static final class HttpBitmapLoader {

        @VisibleForTesting
        static boolean isHttpUri(@NonNull Uri uri) {
            String scheme = uri.getScheme();
            return ("http".equals(scheme) || "https".equals(scheme));
        }

        @Nullable
        static Bitmap fetchBitmap(@NonNull Uri uri) throws IOException {

            HttpClient client = new HttpClient(false);
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(uri.toString())
                    .build();

            // The factory decodes the body while the content object is built, so getContent only
            // hands back the ready bitmap, or null for a non-2xx status.
            ResponseContent<Bitmap> result = client.execute(request, new BitmapContentFactory());

            return result.getContent();

        }

    }

    @VisibleForTesting
    static final class LocalBitmapLoader {

        @VisibleForTesting
        static boolean isLocalUri(@NonNull Uri uri) {
            return (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                    ContentResolver.SCHEME_FILE.equals(uri.getScheme()));
        }

        @VisibleForTesting
        @Nullable
        static Bitmap loadFromContentResolver(@NonNull Context context, @NonNull Uri uri) throws FileNotFoundException {

            // Declared outside the try block so the finally block closes the stream on every path,
            // including when decoding yields null.
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);
                // ContentResolver.openInputStream may return null; this method then returns null,
                // which load turns into an IOException.
                return inputStream != null ? BitmapDecoder.decode(inputStream) : null;
            } finally {
                IOUtils.closeInputStream(inputStream);
            }
        }

    }

    @VisibleForTesting
    static class BitmapContentFactory implements ResponseContentFactory<Bitmap> {

        @Override
        @NonNull
        public ResponseContent<Bitmap> create(int statusCode, @NonNull InputStream inputStream) {
            return new BitmapResponseContent(statusCode, inputStream);
        }

        private static final class BitmapResponseContent implements ResponseContent<Bitmap> {

            @Nullable
            private final Bitmap bitmap;

            /**
             * Decoding runs eagerly in the constructor; for example, 200 and 299 read and decode
             * the stream, while 301 or 404 store null without reading it.
             */
            private BitmapResponseContent(int statusCode, @NonNull InputStream inputStream) {
                // Only successful responses are decoded.
                if (statusCode >= 200 && statusCode < 300) {
                    bitmap = BitmapDecoder.decode(inputStream);
                } else {
                    bitmap = null;
                }
            }

            @Nullable
            public Bitmap getBitmap() {
                return bitmap;
            }

            @Override
            @Nullable
            public Bitmap getContent() {
                return getBitmap();
            }

        }

    }

}
