/*
 * Gathers ClickTracking builders, either converted from built instances or added one at a time,
 * and builds them into a list of ClickTrackings. The outer class serves only as a holder for the
 * nested Builder.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class ClickTrackingList {

    static class Builder {

        @Nullable
        private List<ClickTracking.Builder> builders;

        /**
         * Each existing item is turned back into its own builder, so build creates new instances
         * instead of reusing the originals.
         */
        Builder(@NonNull List<ClickTracking> clickTrackings) {
            builders = new ArrayList<>(clickTrackings.size());
            for (ClickTracking clickTracking : clickTrackings) {
                builders.add(clickTracking.toBuilder());
            }
        }

        @NonNull
        Builder add(@NonNull ClickTracking.Builder builder) {
            if (builders == null) {
                builders = new ArrayList<>();
            }
            builders.add(builder);
            return this;
        }

        @NonNull
        List<ClickTracking> build() {
            // Empty input yields the shared immutable Collections.emptyList, while non-empty input
            // yields a fresh ArrayList.
            if (builders == null || builders.isEmpty()) {
                return Collections.emptyList();

            }
            List<ClickTracking> toReturn = new ArrayList<>(builders.size());
            for (ClickTracking.Builder builder : builders) {
                // The cast is needed because ClickTracking.Builder extends the raw
                // TrackingBase.Builder. Builders with no URI return null and are dropped, so three
                // builders with one missing URI give a two-element list.
                ClickTracking clickTracking = (ClickTracking) builder.build();
                if (clickTracking != null) {
                    toReturn.add(clickTracking);
                }
            }
            return toReturn;
        }

    }
}
