/*
 * Snapshot of a stream that mixes content items and ads: count content items plus ads placed at
 * combined positions, with free ad slots (targets) derived from a StreamAdPositionTranslator
 * whenever a PositionsBuilder builds. clear empties a snapshot in place, while other changes go
 * through toBuilder. toBuilder copies the count and translator and clones the placed ads, then
 * placeAd, removeAd, setCount or setTranslator apply the change and build recomputes the targets.
 * Positions index the combined list, so the total count and toOriginalPosition both account for
 * the ads placed before a given index.
 */
package com.belbelix.sdk.nativead;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.text.TextUtils;
import android.util.Printer;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

class StreamAdPositions {

    private final int count;

    @NonNull
    private final SparseArrayCompat<PlacedAd> placedAds;

    @NonNull
    private final SparseBooleanArray targetPositions;

    @Nullable
    private final StreamAdPositionTranslator translator;

    @NonNull
    PositionsBuilder toBuilder() {
        return new PositionsBuilder(this);
    }

    void dump(@NonNull Printer printer, @NonNull String indent) {
        printer.println(indent + "StreamAdPositions (count:" + this.count + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        List<Integer> targetList = new ArrayList<>();
        // Only keys marked true are printed as targets.
        if (targetPositions.size() > 0) {
            for (int i = 0; i < targetPositions.size(); ++i) {
                int targetPosition = targetPositions.keyAt(i);
                boolean isTarget = targetPositions.valueAt(i);
                if (isTarget) {
                    targetList.add(targetPosition);
                }
            }
        }
        printer.println(indent + "  targetPositions: [" + TextUtils.join(",", targetList) + "]");
        printer.println(indent + "  placedPositions (count:" + placedAds.size() + "):");
        if (placedAds.size() > 0) {
            for (int i = 0; i < placedAds.size(); ++i) {
                PlacedAd pa = placedAds.valueAt(i);
                if (pa != null) {
                    printer.println(indent + "    " + placedAds.keyAt(i));
                    pa.ad.dump(printer, "    " + indent);
                }
            }
        }
    }

    void clear(@Nullable StreamAdPlacement.ClearCallback clearCallback) {
        // Notifies each placed ad through onActivityDestroyed before the arrays are emptied; the
        // count and translator stay as they were.
        for (int i = placedAds.size() - 1; i >= 0; --i) {
            PlacedAd pa = placedAds.valueAt(i);
            if (pa != null) {
                pa.ad.onActivityDestroyed();
            }
        }
        placedAds.clear();
        targetPositions.clear();
    }

    boolean isTarget(int position) {
        return targetPositions.get(position);
    }

    int getTotalCount() {
        // Placed ads add to the content count, so 10 items with 2 ads give 12 combined slots.
        return count + placedAds.size();
    }

    int nextTargetAfter(int position) {
        int result = -1;
        // Finds the smallest target key strictly greater than position: with targets {3, 8, 12},
        // nextTargetAfter(3) is 8 and nextTargetAfter(12) is -1.
        if (targetPositions.size() > 0) {
            for (int i = 0; i < targetPositions.size(); ++i) {
                int current = targetPositions.keyAt(i);
                boolean isTarget = targetPositions.valueAt(i);
                if (!isTarget || current <= position) {
                    continue;
                }
                if (result >= 0) {
                    result = Math.min(result, current);
                } else {
                    result = current;
                }
            }
        }
        return result;
    }

    @NonNull
    SparseArrayCompat<PlacedAd> getPlacedAds() {
        // Returns the snapshot's own array rather than a copy, so writing to it would change this
        // snapshot.
        return placedAds;
    }

    @Nullable
    NativeAdImpl getAd(int position) {
        PlacedAd pa = placedAds.get(position);
        return (pa == null ? null : pa.ad);
    }

    boolean isPlaced(int index) {
        return placedAds.indexOfKey(index) >= 0;
    }

    private int countAdsBefore(int index) {
        // Linear scan of every index below the given one, costing one lookup per index.
        int n = 0;
        for (int i = 0; i < index; ++i) {
            if (isPlaced(i)) {
                ++n;
            }
        }
        return n;
    }

    int toOriginalPosition(int index) {
        // Subtracts the ads placed before the index and clamps the result to [0, count - 1]: with
        // ads at 2 and 5, index 6 maps to 4, and with a count of 0 every index maps to 0.
        int originalPosition = index - countAdsBefore(index);
        return Math.max(0, Math.min(count - 1, originalPosition));
    }

    @VisibleForTesting
    StreamAdPositions(
            int count,
            @Nullable StreamAdPositionTranslator translator,
            @NonNull SparseArrayCompat<PlacedAd> placedAds,
            @NonNull SparseBooleanArray targetPositions) {
        this.count = count;
        this.placedAds = placedAds;
        this.translator = translator;
        this.targetPositions = targetPositions;
    }

    static class PositionsBuilder {
        @Nullable
        private Integer count;

        @Nullable
        private SparseArrayCompat<PlacedAd> placedAds;

        @Nullable
        private StreamAdPositionTranslator translator;

        PositionsBuilder() {
        }

        /**
         * Copies the count and translator and clones the placed-ad array; targets are not copied
         * because build recomputes them.
         */
        private PositionsBuilder(@NonNull StreamAdPositions positions) {
            count = positions.count;
            translator = positions.translator;
            placedAds = positions.placedAds.clone();
        }

        @NonNull
        PositionsBuilder placeAd(int position, @NonNull NativeAdImpl ad) {
            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }
            // Putting an ad at an occupied key replaces the earlier placement and records a new
            // timestamp.
            placedAds.put(position, new PlacedAd(ad));
            return this;
        }

        @NonNull
        PositionsBuilder setTranslator(@Nullable StreamAdPositionTranslator translator) {
            this.translator = translator;
            return this;
        }

        @NonNull
        PositionsBuilder removeAd(@NonNull NativeAdImpl ad, boolean notify) {
            if (placedAds != null && placedAds.size() > 0) {
                // Walks backward so that removing an entry does not shift the entries still to be
                // visited; every placement whose ad id matches is removed and notified.
                for (int i = placedAds.size() - 1; i >= 0; --i) {
                    StreamAdPositions.PlacedAd pa = placedAds.valueAt(i);
                    if (pa != null && pa.ad.id.equals(ad.id)) {
                        pa.ad.onActivityDestroyed();
                        placedAds.remove(placedAds.keyAt(i));
                    }
                }
            }
            return this;
        }

        @NonNull
        PositionsBuilder setCount(@Nullable Integer count) {
            this.count = count;
            return this;
        }

        @NonNull
        StreamAdPositions build() {
            // A builder without a count or placed ads builds an empty snapshot with count 0.
            if (count == null) {
                count = 0;
            }
            if (placedAds == null) {
                placedAds = new SparseArrayCompat<>();
            }
            SparseBooleanArray targetPositions = new SparseBooleanArray();
            // Without a translator, or with no content items, there are no targets at all.
            if (count > 0 && translator != null) {
                // Asks the translator about every combined index, 0 to count + placed - 1, and
                // skips indices that already hold an ad.
                for (int i = count + placedAds.size() - 1; i >= 0; --i) {
                    boolean isAdPosition = translator.isAdPosition(i);
                    if (isAdPosition && placedAds.indexOfKey(i) < 0) {
                        targetPositions.put(i, true);
                    }
                }
            }
            return new StreamAdPositions(count, translator, placedAds, targetPositions);
        }

    }

    @VisibleForTesting
    static class PlacedAd {

        @NonNull
        final NativeAdImpl ad;

        /**
         * Uptime in milliseconds at placement, compared by ByTimeComparator so the oldest ad is
         * evicted first.
         */
        final long placedAtMillis;

        PlacedAd(@NonNull NativeAdImpl ad) {
            // SystemClock.uptimeMillis is monotonic, so later placements never get smaller
            // timestamps.
            this(ad, SystemClock.uptimeMillis());
        }

        @VisibleForTesting
        PlacedAd(@NonNull NativeAdImpl ad, long placedAtMillis) {
            this.ad = ad;
            this.placedAtMillis = placedAtMillis;
        }
    }
}
