package com.belbelix.sdk.mediation;

import android.support.annotation.Nullable;

/**
 * Status an ad network adapter reports for its ad.
 */
public enum AdapterStatus {
    OK,
    EMPTY,
    ERROR;

    /**
     * The status of the given name, or null for null or an unknown name.
     */
    @Nullable
    public static AdapterStatus parse(@Nullable String name) {
        for (AdapterStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
