/*
 * Holds an optional capacity and an optional time to live for an ad unit, parsed from JSON by the
 * nested builder. The builder keeps the capacity builder unbuilt until build, which builds it and
 * drops a negative time to live, so either field may be null.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

/**
 * A class to hold ad unit settings: capacity and time to live.
 */
public class AdUnitSettings {

    @Nullable
    @VisibleForTesting
    final Capacity capacity;

    @Nullable
    @VisibleForTesting
    public final Long adUnitTtlMillis;

    protected AdUnitSettings(@Nullable Capacity capacity, @Nullable Long ttlMillis) {
        this.capacity = capacity;
        this.adUnitTtlMillis = ttlMillis;
    }

    public static class AdUnitSettingsBuilder {

        @Nullable
        protected Capacity.CapacityBuilder capacityBuilder;
        @Nullable
        protected Long ttlMillis;

        public AdUnitSettingsBuilder() {}

        public AdUnitSettingsBuilder(@NonNull JSONObject jsonObject) {

            if (jsonObject.optJSONObject("capacity") != null) {
                capacityBuilder = new Capacity.CapacityBuilder(
                        jsonObject.optJSONObject("capacity"));
            }

            // A value of -1 doubles as the absent marker, so an explicit "ttl": -1 is ignored; the
            // value is in seconds, e.g. 30 becomes 30000 ms.
            if (jsonObject.optInt("ttl", -1) != -1) {
                ttlMillis = jsonObject.optInt("ttl") * 1000L;
            }
        }

        @Nullable
        public AdUnitSettings build() {
            // Other negative values, e.g. a ttl of -5 stored as -5000 ms, are dropped here.
            if (ttlMillis != null && ttlMillis < 0) {
                ttlMillis = null;
            }

            Capacity capacity = (capacityBuilder == null) ? null : capacityBuilder.build();
            return new AdUnitSettings(capacity, ttlMillis);
        }

    }

}
