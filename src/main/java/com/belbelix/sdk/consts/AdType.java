package com.belbelix.sdk.consts;

import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

/**
 * Ad formats, each with how long a loaded ad of it stays usable.
 */
public enum AdType {
    BANNER(TimeUnit.HOURS.toMillis(1)),
    INTERSTITIAL(TimeUnit.HOURS.toMillis(1)),
    VIDEO(TimeUnit.HOURS.toMillis(1)),
    NATIVE(TimeUnit.HOURS.toMillis(1));

    private final long ttlMillis;

    AdType(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    public long ttlMillis() {
        return ttlMillis;
    }

    /**
     * The type of the given name, or null for null or an unknown name.
     */
    @Nullable
    public static AdType parse(@Nullable String name) {
        for (AdType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
