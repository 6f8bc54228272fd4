/*
 * Turns a list of built impressions back into builders, accepts more through add, and builds them
 * into a new list of impressions.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

abstract class ImpressionList {

    static class Builder {

        /**
         * Never null, because the only constructor fills it, so add needs no lazy creation.
         */
        @NonNull
        private final List<Impression.Builder> builders;

        Builder(@NonNull List<Impression> impressions) {
            builders = new ArrayList<>(impressions.size());
            for (Impression impression : impressions) {
                builders.add(impression.toBuilder());
            }
        }

        @NonNull
        Builder add(@NonNull Impression.Builder builder) {
            builders.add(builder);
            return this;
        }

        @NonNull
        List<Impression> build() {
            // Always returns a fresh ArrayList, even when empty. The cast is required because
            // Impression.Builder extends the raw TrackingBase.Builder, and entries without a URI
            // are dropped.
            List<Impression> toReturn = new ArrayList<>(builders.size());
            for (Impression.Builder builder : builders) {
                Impression impression = (Impression) builder.build();
                if (impression != null) {
                    toReturn.add(impression);
                }
            }
            return toReturn;
        }

    }
}
