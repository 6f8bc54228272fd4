package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@SuppressWarnings("WeakerAccess")
abstract public class UrlStreams {

    /**
     * Any failure, such as a malformed URL or an I/O error, is rethrown unchanged.
     */
    @NonNull
    public static InputStream openStream(@NonNull String path) throws IOException {
        try {
            return FirebasePerfUrlConnection.openStream(new URL(path));
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
        // Generic erasure makes this cast unchecked, so checked exceptions pass through. It never
        // returns; the return type lets callers write "throw rethrow(e)".
        throw (T) error;
    }
}
