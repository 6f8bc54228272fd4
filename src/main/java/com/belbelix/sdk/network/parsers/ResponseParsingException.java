/*
 * Checked exception for a response body that can't be parsed; the second constructor keeps the
 * underlying failure as its cause.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class ResponseParsingException extends Exception {

    public ResponseParsingException(@NonNull String message) {
        super(message);
    }

    public ResponseParsingException(@NonNull String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
