/*
 * Extends the ad unit settings with an in-feed capacity that also carries a video limit, built
 * from the same JSON object. The parent constructor reads "ttl", then this builder builds its own
 * InFeedCapacity from "capacity" and passes it both to the parent and to its own field.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

/**
 * A class to hold in-feed ad pool settings.
 *
 * This also extends {@link AdUnitSettings}.
 */
public class InFeedAdPoolSettings extends AdUnitSettings {

    /**
     * Hides the parent field with the narrower InFeedCapacity type and holds the same object, so
     * callers read maxVideo without a cast.
     */
    @Nullable
    @VisibleForTesting
    public final InFeedCapacity capacity;

    @VisibleForTesting
    public InFeedAdPoolSettings(@Nullable InFeedCapacity capacity,
                                 long ttlMillis) {
        super(capacity, ttlMillis);
        this.capacity = capacity;
    }

    public static class InFeedAdPoolSettingsBuilder extends AdUnitSettingsBuilder {

        @Nullable
        InFeedCapacity.InFeedCapacityBuilder inFeedCapacityBuilder;

        public InFeedAdPoolSettingsBuilder(@NonNull JSONObject jsonObject) {
            super(jsonObject);

            if (jsonObject.optJSONObject("capacity") != null) {
                inFeedCapacityBuilder = new InFeedCapacity.InFeedCapacityBuilder(
                        jsonObject.optJSONObject("capacity"));
            }
        }

        @NonNull
        @Override
        public AdUnitSettings build() {
            // Delegates so that a caller holding this as an AdUnitSettingsBuilder still gets an
            // InFeedAdPoolSettings.
            return buildSettings();
        }

        @NonNull
        public InFeedAdPoolSettings buildSettings() {
            InFeedCapacity capacity = (inFeedCapacityBuilder == null) ? null : inFeedCapacityBuilder.buildCapacity();
            // A missing time to live becomes 0 here, not null as in the parent builder.
            long ttl = (ttlMillis == null) ? 0 : ttlMillis;
            return new InFeedAdPoolSettings(capacity, ttl);
        }
    }
}
