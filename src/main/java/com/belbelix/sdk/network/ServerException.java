package com.belbelix.sdk.network;

import android.support.annotation.Nullable;

import java.io.IOException;

/**
 * The server answered, but with an error: retrying the same request won't help.
 */
public class ServerException extends IOException {

    public ServerException(@Nullable String message) {
        super(message);
    }
}
