package com.belbelix.sdk.utils;

import android.support.annotation.NonNull;

/**
 * Data that can't be encoded or decoded.
 */
public class CodecException extends Exception {

    public CodecException(@NonNull String message, @NonNull Throwable cause) {
        super(message, cause);
    }
}
