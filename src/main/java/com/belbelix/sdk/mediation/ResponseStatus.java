package com.belbelix.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * Status of a server response.
 */
public enum ResponseStatus {
    OK,
    EMPTY,
    ERROR;

    /**
     * The status of the given name, or null for null or an unknown name.
     */
    @Nullable
    public static ResponseStatus parse(@Nullable String name) {
        for (ResponseStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
