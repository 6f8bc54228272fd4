package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * The VAST XML could not be parsed; the cause is the parser's error.
 */
public class VastParseException extends IOException {

    public VastParseException(@NonNull Throwable cause) {
        super(cause);
    }
}
