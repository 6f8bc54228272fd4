package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a response body into content. It is called for every status, with the body of errors too.
 */
public interface ResponseContentFactory<T> {

    @NonNull
    ResponseContent<T> create(int statusCode, @NonNull InputStream inputStream) throws IOException;
}
