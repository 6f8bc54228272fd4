/*
 * Adds an optional "maxVideo" limit to the minimum and maximum capacity, parsed alongside them
 * from one JSON object.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A class to hold in-feed capacity settings, adding a limit on video ads.
 *
 * This also extends {@link Capacity}.
 */
public class InFeedCapacity extends Capacity {

    @Nullable
    public final Integer maxVideo;

    public InFeedCapacity(@Nullable Integer min,
                           @Nullable Integer max,
                           @Nullable Integer maxVideo) {
        super(min, max);
        this.maxVideo = maxVideo;
    }

    public static class InFeedCapacityBuilder extends CapacityBuilder {

        @Nullable
        private Integer maxVideo;

        public InFeedCapacityBuilder(@NonNull JSONObject jsonObject) {
            super(jsonObject);

            if (jsonObject.optInt("maxVideo", -1) != -1) {
                maxVideo = jsonObject.optInt("maxVideo");
            }
        }

        @NonNull
        @Override
        public Capacity build() {
            // Delegates so that a caller holding this as a CapacityBuilder still gets an
            // InFeedCapacity.
            return buildCapacity();
        }

        @NonNull
        public InFeedCapacity buildCapacity() {
            // Called for its side effect of clearing min and max values below 1 in this builder's
            // fields; the Capacity it returns is discarded.
            super.build();

            if (maxVideo != null && maxVideo < 1) {
                maxVideo = null;
            }

            return new InFeedCapacity(min, max, maxVideo);
        }
    }
}
