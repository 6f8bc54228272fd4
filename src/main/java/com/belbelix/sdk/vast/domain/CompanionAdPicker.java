package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import static java.lang.Math.abs;

/**
 * Default class used to pick a {@link Companion} out of multiple ones.
 */
@Keep
public class CompanionAdPicker implements Companion.Picker {

    /**
     * Screen area in pixels, taken once. Rotation does not change it, since width times height
     * stays the same.
     */
    private final int deviceArea;


    public CompanionAdPicker(@NonNull final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.deviceArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
    }

    /**
     * Filters out invalid Companions. This method will first keep Companions with a static
     * resource. If this results in an empty list, it will keep those with content when any
     * companion has content, or else those with a url.
     *
     * @param companions The companions to be filtered
     * @return The filtered companions
     */
    private static Collection<Companion> filterCompanions(@NonNull Collection<Companion> companions) {
        final Collection<Companion> filteredCompanions = new ArrayList<>();

        boolean hasValidContentResources = false;
        for (final Companion companion : companions) {
            if (companion.resource.staticResource != null) {
                filteredCompanions.add(companion);
                continue;
            }

            if (!TextUtils.isEmpty(companion.resource.content)) {
                hasValidContentResources = true;
            }
        }

        if (filteredCompanions.isEmpty()) {
            for (final Companion companion : companions) {
                String resourceLocation = hasValidContentResources ?
                        companion.resource.content : companion.resource.url;
                if (!TextUtils.isEmpty(resourceLocation)) {
                    filteredCompanions.add(companion);
                }
            }
        }

        return filteredCompanions;
    }

    @Nullable
    @Override
    public Companion pick(@NonNull final Collection<Companion> companions) {
        if (companions.isEmpty()) {
            return null;
        }

        final Collection<Companion> companionsToPick = filterCompanions(companions);

        if (companionsToPick.isEmpty()) {
            return null;
        }

        // the maximum is the companion whose area is closest to the device area
        return Collections.max(companionsToPick, new Comparator<Companion>() {
            @Override
            public int compare(@NonNull Companion c1, @NonNull Companion c2) {
                return compareByArea(c1, c2);
            }

            int compareByArea(@NonNull final Companion companion,
                              @NonNull final Companion anotherCompanion) {
                final int area1 = companion.width * companion.height;
                final int area2 = anotherCompanion.width * anotherCompanion.height;

                final int areaDifference1 = abs(area1 - deviceArea);
                final int areaDifference2 = abs(area2 - deviceArea);
                return areaDifference2 - areaDifference1;
            }
        });
    }
}
