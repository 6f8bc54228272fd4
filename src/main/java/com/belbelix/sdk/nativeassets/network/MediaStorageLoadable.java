/*
 * Downloads a media file over HTTP or HTTPS into MediaStorage on a loader worker thread and
 * exposes the saved local path as the result. load() parses the URL and lets MediaDownloader fetch
 * it only when the scheme is http or https. The downloader gives the HTTP client a
 * MediaSaveResponseFactory, which turns the status and body stream into a SavedPathContent that
 * writes the body to storage only for 2xx statuses. A null path, whether from a non-HTTP URL, a
 * non-2xx status or storage returning null, makes load() throw IOException. cancelLoad only sets a
 * flag; load() itself never checks it.
 */
package com.belbelix.sdk.nativeassets.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;

@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final String url;

    /**
     * Written by load() on the worker thread and read through getResult() from other threads,
     * hence volatile; it stays null until a download saves a file.
     */
    @Nullable
    private volatile String result;

    private volatile boolean isCanceled;

    public MediaStorageLoadable(@NonNull final MediaStorage mediaStorage,
                                @NonNull final String url) {
        super();

        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        final Uri mediaUri = Uri.parse(url);

        // Other schemes, or a URL with no scheme, skip downloading, so the result is left unset.
        if (MediaDownloader.isHttpUri(mediaUri)) {
            result = MediaDownloader.download(mediaStorage, mediaUri);
        }

        // Covers both a skipped download and a download that produced no saved path.
        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    // The downloader
    @VisibleForTesting
    static final class MediaDownloader {

        @Nullable
        @VisibleForTesting
        static String download(@NonNull final MediaStorage mediaStorage,
                               @NonNull final Uri uri) throws IOException {
            final HttpClient httpClient = new HttpClient(false);
            final HttpRequest request = new HttpRequest.Builder()
                    .setUrl(uri.toString())
                    .build();
            // The file is keyed by the original URL string, the same string VastLoadable passes to
            // MediaStorage.getCacheUrl when looking for a cached copy.
            final MediaSaveResponseFactory factory = new MediaSaveResponseFactory(mediaStorage, uri.toString());

            final HttpResponse<String> response = httpClient.execute(request, factory);

            // Null when the response status was outside 2xx.
            return response.getContent();
        }

        @VisibleForTesting
        static boolean isHttpUri(@NonNull final Uri uri) {
            // The comparison is case-sensitive, so a scheme written as "HTTP" is rejected; a
            // relative URI has a null scheme and is rejected too.
            final String scheme = uri.getScheme();
            return "http".equals(scheme) || "https".equals(scheme);
        }
    }

    // The downloader's helper
    @VisibleForTesting
    static final class MediaSaveResponseFactory implements ResponseContentFactory<String> {

        @NonNull
        private final MediaStorage storage;

        @NonNull
        private final String url;

        @VisibleForTesting
        MediaSaveResponseFactory(@NonNull final MediaStorage storage,
                                 @NonNull final String url) {

            super();

            this.storage = storage;
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<String> create(final int statusCode, @NonNull final InputStream stream) throws IOException {
            return new SavedPathContent(storage, url, statusCode, stream);
        }

        // Saves successful responses to the media storage
        private static final class SavedPathContent implements ResponseContent {
            @Nullable
            private final String savedPath;

            private SavedPathContent(@NonNull final MediaStorage storage,
                                     @NonNull final String url,
                                     final int statusCode,
                                     @NonNull final InputStream inputStream) throws IOException {

                super();

                // Example: status 204 saves the body, but status 404 or 304 leaves savedPath null
                // and the stream is not read here.
                if (statusCode >= 200 && statusCode < 300) {
                    savedPath = storage.save(inputStream, url);
                } else {
                    savedPath = null;
                }
            }

            @Nullable
            public String getSavedPath() {
                return savedPath;
            }

            @Nullable
            @Override
            public String getContent() {
                return getSavedPath();
            }
        }
    }
}
