/*
 * Gathers CustomClick builders, either converted from built items or added one at a time, and
 * builds them into a list of CustomClicks. The outer class only hosts the nested Builder.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract class CustomClickList {

    static class Builder {

        @Nullable
        private List<CustomClick.Builder> builders;

        /**
         * Every existing item is turned back into a builder, so build re-creates the instances
         * instead of reusing them.
         */
        Builder(@NonNull List<CustomClick> customClicks) {
            builders = new ArrayList<>(customClicks.size());
            for (CustomClick customClick : customClicks) {
                builders.add(customClick.toBuilder());
            }
        }

        @NonNull
        Builder add(@NonNull CustomClick.Builder builder) {
            if (builders == null) {
                builders = new ArrayList<>();
            }
            builders.add(builder);
            return this;
        }

        @NonNull
        List<CustomClick> build() {
            // Empty input gives the shared immutable Collections.emptyList; otherwise a fresh
            // ArrayList is returned.
            if (builders == null || builders.isEmpty()) {
                return Collections.emptyList();
            }
            List<CustomClick> toReturn = new ArrayList<>(builders.size());
            for (CustomClick.Builder builder : builders) {
                // The cast follows from the raw TrackingBase.Builder supertype. Entries without a
                // URI build to null and are left out, so two builders with one empty URI give a
                // one-element list.
                CustomClick customClick = (CustomClick) builder.build();
                if (customClick != null) {
                    toReturn.add(customClick);
                }
            }
            return toReturn;
        }
    }
}
