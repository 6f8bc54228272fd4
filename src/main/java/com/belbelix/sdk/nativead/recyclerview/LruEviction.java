package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativead.NativeAdImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to compute least recently used items for eviction.
 */
final class LruEviction {
    @NonNull
    private static final Comparator<Map.Entry<NativeAdImpl, Long>> VALUE_ORDER =
            new Comparator<Map.Entry<NativeAdImpl, Long>>() {
                @Override
                public int compare(Map.Entry<NativeAdImpl, Long> lhs,
                                   Map.Entry<NativeAdImpl, Long> rhs) {
                    // Timestamps are unboxed for the comparison, so a null timestamp throws
                    // NullPointerException. The order is ascending, oldest first.
                    if (lhs.getValue() < rhs.getValue()) {
                        return -1;
                    } else if (lhs.getValue() > rhs.getValue()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };

    // Maximum number of cached ads: one per 6 MiB of maximum heap, rounded and bounded to the
    // [5, 50] range.
    private static final int MAX_CACHED = (int) Math.min(50L,
            Math.max(5L, Math.round(Runtime.getRuntime().maxMemory() / (6.0 * 1024 * 1024))));

    /**
     * Selects the least recently used ads that exceed the cache size.
     *
     * @param ads the ads to trim
     */
    @NonNull
    static Set<NativeAdImpl> selectEvictions(@NonNull Map<NativeAdImpl, Long> ads) {
        // The map may hold at most MAX_CACHED ads. Only the excess is evicted.
        final int toRemove = ads.size() - MAX_CACHED;
        if (toRemove <= 0) {
            // nothing to do, cache still has space
            return Collections.emptySet();
        }

        final List<Map.Entry<NativeAdImpl, Long>> leastRecentlyUsed = sortedByTimestamp(ads);

        // Insertion order keeps the evicted ads oldest first.
        final Set<NativeAdImpl> evictionAds = new LinkedHashSet<>();
        // A do-while is enough because toRemove is at least 1 here. The loop stops once MAX_CACHED
        // entries remain: 53 ads with a limit of 50 evict the 3 oldest.
        do {
            final Map.Entry<NativeAdImpl, Long> elderly = leastRecentlyUsed.remove(0);
            evictionAds.add(elderly.getKey());
        } while (leastRecentlyUsed.size() > MAX_CACHED);

        return Collections.unmodifiableSet(evictionAds);
    }

    /**
     * @return a {@link List} of {@link Map} {@link Map.Entry}s sorted by their value,
     * the timestamp of the data of the corresponding key.
     */
    @NonNull
    static List<Map.Entry<NativeAdImpl, Long>> sortedByTimestamp(
            @NonNull Map<NativeAdImpl, Long> timestampedAds) {
        final List<Map.Entry<NativeAdImpl, Long>> leastRecentlyUsed = new ArrayList<>(timestampedAds.size());
        for (Map.Entry<NativeAdImpl, Long> keyValue : timestampedAds.entrySet()) {
            // Each map entry is copied into a read-only snapshot, so the sorted list does not
            // depend on the map's own entries.
            leastRecentlyUsed.add(new TimestampedEntry(keyValue));
        }
        // The sort is stable, so ads with equal timestamps keep the map's iteration order.
        Collections.sort(leastRecentlyUsed, VALUE_ORDER);
        return leastRecentlyUsed;
    }

    /**
     * A {@link Map.Entry} having as its value a timestamp.
     */
    private static class TimestampedEntry implements Map.Entry<NativeAdImpl, Long> {
        @Nullable
        private final NativeAdImpl key;
        @Nullable
        private final Long timestamp;

        private TimestampedEntry(@NonNull Map.Entry<NativeAdImpl, Long> sourceEntry) {
            this.key = sourceEntry.getKey();
            this.timestamp = sourceEntry.getValue();
        }

        @Nullable
        @Override
        public final NativeAdImpl getKey() {
            return key;
        }

        @Override
        public final Long setValue(@Nullable Long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        @Nullable
        public final Long getValue() {
            return timestamp;
        }
    }
}
