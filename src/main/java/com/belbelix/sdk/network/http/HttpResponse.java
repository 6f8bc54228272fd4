/*
 * Holds a finished exchange: the status code, whatever content the factory built, which may be
 * null, and the header map taken from the connection.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public final class HttpResponse<T> implements ResponseContent<T> {

    private final int statusCode;

    @Nullable
    private final T content;

    @NonNull
    private final Map<String, List<String>> headers;

    HttpResponse(int statusCode, @Nullable T content, @NonNull Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.content = content;
        this.headers = headers;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Nullable
    @Override
    public T getContent() {
        return content;
    }

    /**
     * The first value of the header, whatever the case of its name.
     */
    @Nullable
    public String getHeader(@NonNull String name) {
        // A linear scan that ignores case, since the map keeps the server's spelling: asking for
        // content-type finds Content-Type. The status line sits under a null key, which
        // equalsIgnoreCase skips, and a name with an empty value list lets the search go on.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }
}
