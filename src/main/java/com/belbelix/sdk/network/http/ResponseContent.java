/*
 * Gives content that may be null; both HttpResponse and each factory result implement it.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.Nullable;

public interface ResponseContent<T> {

    @Nullable
    T getContent();
}
