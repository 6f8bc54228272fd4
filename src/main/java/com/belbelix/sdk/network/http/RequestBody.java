package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

/**
 * The bytes a request sends and their content type.
 */
public interface RequestBody {

    @NonNull
    byte[] getBytes();

    @NonNull
    String getContentType();
}
