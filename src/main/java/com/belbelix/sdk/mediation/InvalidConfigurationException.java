package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

/**
 * The SDK or an adapter is set up wrong (a missing manifest entry, an unknown network, bad data).
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(@NonNull String message) {
        super(message);
    }
}
