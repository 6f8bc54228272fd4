package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.io.IOException;

/**
 * The VAST XML was parsed but yields nothing playable.
 */
public class VastProcessException extends IOException {

    public VastProcessException(@NonNull String message) {
        super(message);
    }
}
