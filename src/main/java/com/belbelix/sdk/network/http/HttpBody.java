/*
 * Holds a request body as UTF-8 bytes, encoded once when the object is built, together with the
 * content type that HttpClient sends as the Content-Type header.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;

/**
 * A text body, sent as UTF-8.
 */
public final class HttpBody implements RequestBody {

    @NonNull
    private final byte[] bytes;

    @NonNull
    private final String contentType;

    public HttpBody(@NonNull String content, @NonNull String contentType) throws UnsupportedEncodingException {
        // Encoding happens here, so getBytes hands back the same array on every call; UTF-8 is a
        // standard charset on every Java platform.
        this.bytes = content.getBytes("UTF-8");
        this.contentType = contentType;
    }

    @NonNull
    @Override
    public byte[] getBytes() {
        // The internal array itself is returned, so changing it changes what is sent.
        return bytes;
    }

    @NonNull
    @Override
    public String getContentType() {
        return contentType;
    }
}
