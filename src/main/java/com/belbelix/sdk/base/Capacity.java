/*
 * Holds optional minimum and maximum capacity counts read from the "min" and "max" JSON keys, with
 * the builder discarding any value below 1 when it builds.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A class to hold minimum and maximum capacity settings.
 */
public class Capacity {

    @Nullable
    public final Integer min;

    @Nullable
    public final Integer max;

    protected Capacity(@Nullable Integer min, @Nullable Integer max) {
        this.min = min;
        this.max = max;
    }

    public static class CapacityBuilder {

        @Nullable
        Integer min;
        @Nullable
        Integer max;

        public CapacityBuilder(@NonNull JSONObject jsonObject) {
            // -1 marks a missing key, so an explicit -1 is treated as absent too.
            if (jsonObject.optInt("min", -1) != -1) {
                min = jsonObject.optInt("min");
            }
            if (jsonObject.optInt("max", -1) != -1) {
                max = jsonObject.optInt("max");
            }
        }

        @NonNull
        public Capacity build() {
            // For {"min":0,"max":5} the result has min null and max 5.
            if (min != null && min < 1) {
                min = null;
            }

            if (max != null && max < 1) {
                max = null;
            }

            return new Capacity(min, max);
        }

    }

}
