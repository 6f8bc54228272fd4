/*
 * Holds a process-wide minimum visible percentage for video views, starting at 50, read through
 * getVastVisibilityOptions and replaced through set.
 */
package com.belbelix.sdk.vast.widget.tracking;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

/**
 * Class used for configuring vast video visibility percentage
 * By default the minimum visible percentage is 50%
 */
@Keep
public class VastVisibilityOptions {

    private static final int MAX_PERCENTAGE_VIEWED = 100;
    private static final int DEFAULT_PERCENTAGE_VIEWED = 50;
    private static final int MIN_PERCENTAGE_VIEWED = 0;

    @NonNull
    private static VastVisibilityOptions vastVisibilityOptions =
            new VastVisibilityOptions(DEFAULT_PERCENTAGE_VIEWED);

    @NonNull
    public static VastVisibilityOptions getVastVisibilityOptions() {
        return vastVisibilityOptions;
    }

    public static void set(@NonNull final VastVisibilityOptions newVastVisibilityOptions)
            throws IllegalAccessException, NoSuchFieldException {
        // Writes the private static field by reflection, looking it up by name, so renaming the
        // field makes this throw NoSuchFieldException.
        final Field field = VastVisibilityOptions.class.getDeclaredField("vastVisibilityOptions");
        field.setAccessible(true);
        field.set(null, newVastVisibilityOptions);
    }


    /**
     * @param percentageViewed - minimum visible percentage of the vast view, clamped to 0..100
     */
    public VastVisibilityOptions(final int percentageViewed) {
        // Clamps into 0..100: 150 becomes 100, -5 becomes 0, and 70 stays 70.
        if (percentageViewed < MAX_PERCENTAGE_VIEWED) {
            minVisiblePercent = percentageViewed <= MIN_PERCENTAGE_VIEWED ? MIN_PERCENTAGE_VIEWED : percentageViewed;
        } else {
            minVisiblePercent = MAX_PERCENTAGE_VIEWED;
        }
    }

    /**
     * Final, so a different percentage needs a new instance passed to set.
     */
    public final int minVisiblePercent;
}
