package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;

import com.belbelix.sdk.nativead.NativeAdImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to filter out ads from sets or maps.
 */
final class AdRangeFilter {
    /**
     * @return a new {@link HashMap} containing the contents of the given
     * {@code timestampedAds} {@link Map} without the {@code keysToDrop}.
     */
    @NonNull
    static HashMap<NativeAdImpl, Long> withoutKeys(
            @NonNull Map<NativeAdImpl, Long> timestampedAds,
            @NonNull Set<NativeAdImpl> keysToDrop) {
        // A new map is built, so the input map is never modified.
        final HashMap<NativeAdImpl, Long> result = new HashMap<>();
        for (Map.Entry<NativeAdImpl, Long> keyValue : timestampedAds.entrySet()) {
            if (!keysToDrop.contains(keyValue.getKey())) {
                result.put(keyValue.getKey(), keyValue.getValue());
            }
        }
        return result;
    }

    /**
     * @return an un-modifiable {@link Map} containing the contents of the given
     * {@code timestampedAds} {@link Map} without the ads placed at positions within the
     * given range
     */
    @NonNull
    static Map<NativeAdImpl, Long> withoutKeysInRange(
            @NonNull Map<NativeAdImpl, Long> timestampedAds,
            @NonNull SparseArrayCompat<NativeAdImpl> ads,
            @NonNull VisibleRange range) {
        // Ads whose slot lies in the range are dropped. The result is read-only.
        return Collections.unmodifiableMap(withoutKeys(timestampedAds, keysInRange(ads, range)));
    }

    /**
     * @return a {@link Set} containing the ads whose positions lie within the
     * given range.
     */
    @NonNull
    @VisibleForTesting
    static Set<NativeAdImpl> keysInRange(@NonNull SparseArrayCompat<NativeAdImpl> ads,
                                         @NonNull VisibleRange range) {
        final int lower = range.start;
        final int upper = range.end;

        final Set<NativeAdImpl> result = new HashSet<>();
        for (int i = ads.size() - 1; i >= 0; i--) {
            final int key = ads.keyAt(i);
            final NativeAdImpl item = ads.valueAt(i);
            // Both bounds are inclusive, and null slots are skipped. For example, range 3..7 with
            // ads at 2, 5 and 7 yields the ads at 5 and 7.
            if (item != null && lower <= key && key <= upper) {
                result.add(item);
            }
        }
        return result;
    }
}
