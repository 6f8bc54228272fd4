/*
 * Tracks which stream positions hold native ads and turns the visible range into insert and remove
 * changes. computeChanges first places ads drawn from the StreamAdSource at slots that
 * AdPositionProvider reports. It then removes ads that have a timestamp but are not placed, and
 * finally removes whatever the eviction step selects. placedAds keys are positions in the combined
 * stream of content plus ads, while count is the content size given to setCount. Each dequeued ad
 * stays in adTimestamps until removeAds or clear drops it.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.StreamAdSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

class StreamAdPositions {

    private int count;

    @NonNull
    private final StreamAdSource adSource;

    @NonNull
    private final AdPositionProvider positioning;

    /**
     * Currently placed ads, along with their mapped positions in layout.
     */
    @NonNull
    private final SparseArrayCompat<NativeAdImpl> placedAds;

    /**
     * Currently placed ads mapped to the time they were placed.
     */
    @NonNull
    private final HashMap<NativeAdImpl, Long> adTimestamps;

    /**
     * @param adSource    source of ad instances
     * @param positioning the ad positioning, defines the logic for the placement of ads
     */
    StreamAdPositions(@NonNull StreamAdSource adSource, @NonNull AdPositionProvider positioning) {
        this(adSource, positioning, new SparseArrayCompat<NativeAdImpl>(), new HashMap<NativeAdImpl, Long>());
    }

    @VisibleForTesting
    StreamAdPositions(@NonNull StreamAdSource adSource,
                      @NonNull AdPositionProvider positioning,
                      @NonNull SparseArrayCompat<NativeAdImpl> placedAds,
                      @NonNull HashMap<NativeAdImpl, Long> adTimestamps) {
        this.adSource = adSource;
        this.positioning = positioning;
        this.placedAds = placedAds;
        this.adTimestamps = adTimestamps;
    }

    /**
     * Scans every index from 0 up to stop, so the cost grows with stop rather than with the number
     * of ads.
     */
    private int countPlacedBefore(int stop) {
        int count = 0;
        for (int i = 0; i < stop; i++) {
            if (isPlaced(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Computes changes needed to be done in internal storage.
     *
     * @param visibleRange visible item range
     * @return non null list of item changes
     */
    @NonNull
    List<ItemChange> computeChanges(@NonNull VisibleRange visibleRange) {
        List<ItemChange> changeList = new ArrayList<>();
        changeList.addAll(placeAds(visibleRange));

        // Placement runs first so that ads dequeued in this pass are already in placedAds and are
        // not treated as unplaced. An ad counts as unplaced when it has a timestamp but no entry
        // in placedAds, for example after placeAds or pruneInvalid dropped it.
        final Set<NativeAdImpl> unplacedAds = UnplacedAdsFilter.filterUnplaced(adTimestamps.keySet(), placedAds);
        changeList.addAll(removeAds(unplacedAds));

        // The eviction step receives the timestamps, the placements and the visible range;
        // whatever set it returns is removed the same way as the unplaced ads.
        changeList.addAll(removeAds(LruEviction.selectEvictions(
                AdRangeFilter.withoutKeysInRange(adTimestamps, placedAds, visibleRange))));

        return changeList;
    }

    @NonNull
    @VisibleForTesting
    List<ItemChange> removeAds(@NonNull Set<NativeAdImpl> adsToRemove) {
        if (adsToRemove.isEmpty()) {
            return Collections.emptyList();
        }

        final List<ItemChange> changeList = new ArrayList<>();
        for (NativeAdImpl ad : adsToRemove) {
            // Walks placedAds from the end so removals do not shift indexes still to be visited.
            // Null entries are dropped without producing a change, and matches are found by id
            // rather than by identity.
            for (int i = placedAds.size() - 1; i >= 0; i--) {
                final int adjustedPosition = placedAds.keyAt(i);
                final NativeAdImpl placedAd = placedAds.valueAt(i);
                if (placedAd == null) {
                    placedAds.remove(adjustedPosition);
                } else if (placedAd.id.equals(ad.id)) {
                    ad.onActivityDestroyed();
                    placedAds.remove(adjustedPosition);
                    // The key already is the ad's stream position.
                    changeList.add(new ItemChange.ItemRemove(adjustedPosition));
                }
            }

            // The timestamp is dropped even when the ad was not placed; this is how unplaced ads
            // leave tracking.
            adTimestamps.remove(ad);
        }
        return changeList;
    }

    /**
     * Cleans up resources and clears all internal storage.
     */
    void clear() {
        for (int i = placedAds.size() - 1; i >= 0; i--) {
            final NativeAd ad = placedAds.valueAt(i);
            if (ad != null) {
                ad.destroy();
            }
        }

        placedAds.clear();
        adTimestamps.clear();
    }

    void setCount(int count) {
        this.count = count;
    }

    void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix + "StreamAdPositions (count:" + count + ") {"
                + Integer.toHexString(System.identityHashCode(this)) + "}");

        printer.println(prefix + "  placedPositions (count:" + placedAds.size() + "):");
        if (placedAds.size() > 0) {
            for (int i = 0; i < placedAds.size(); i++) {
                final NativeAdImpl ad = placedAds.valueAt(i);
                if (ad != null) {
                    printer.println(prefix + "    " + placedAds.keyAt(i));
                    ad.dump(printer, "    " + prefix);
                }
            }
        }
    }

    /**
     * Stream length is content items plus placed ads; for example, 10 items with 2 ads gives 12.
     */
    int getTotalCount() {
        return count + placedAds.size();
    }

    /**
     * Subtracts the ads placed before index and clamps the result to 0..count-1. With count 10 and
     * ads at 2 and 5, index 7 gives 7 - 2 = 5; with count 0, any index gives 0.
     */
    int toAdjustedIndex(int index) {
        return Math.max(0, Math.min(count - 1, index - countPlacedBefore(index)));
    }

    /**
     * Determine ad placements in the given range of stream positions.
     *
     * @param visibleRange The range of positions in the stream to place ads.
     * @return non null list of item changes
     */
    @NonNull
    @VisibleForTesting
    List<ItemChange> placeAds(@NonNull VisibleRange visibleRange) {
        final List<ItemChange> changeList = new ArrayList<>();

        int start = visibleRange.start;
        int end = visibleRange.end;

        // Starts at the first visible position and then jumps from ad slot to ad slot. An unset
        // range with start -1 places nothing, because the loop stops on -1. Each insert grows end
        // by one, since the new ad pushes the last visible content item one position further.
        for (int i = start; i <= end && i != -1; i = positioning.findNextAdPosition(i, getTotalCount())) {
            boolean shouldHaveAd = positioning.isAdPosition(i);
            boolean hasAd = placedAds.get(i) != null;

            if (!shouldHaveAd && hasAd) {
                // The stale ad leaves placedAds with no change reported but keeps its timestamp,
                // so the unplaced pass in computeChanges later drops that timestamp.
                placedAds.remove(i);
            } else if (shouldHaveAd && !hasAd) {
                // When the source has no ad ready, the slot stays empty and end is not extended.
                NativeAdImpl ad = adSource.dequeueAd();
                if (ad != null) {
                    placedAds.append(i, ad);
                    adTimestamps.put(ad, SystemClock.uptimeMillis());

                    changeList.add(new ItemChange.ItemInsert(i));

                    end++;
                }
            }
        }

        return changeList;
    }

    /**
     * Drops placements whose key is no longer an ad position and returns how many were dropped;
     * for example, 3 placed with 1 invalid returns 1. No item changes are produced and timestamps
     * are kept.
     */
    int pruneInvalid() {
        final int oldSize = placedAds.size();
        if (oldSize == 0) {
            return 0;
        }

        for (int i = oldSize - 1; i >= 0; i--) {
            final int adjustedPosition = placedAds.keyAt(i);
            if (!positioning.isAdPosition(adjustedPosition)) {
                placedAds.remove(adjustedPosition);
            }
        }

        return oldSize - placedAds.size();
    }

    boolean isPlaced(int adjustedPosition) {
        return placedAds.indexOfKey(adjustedPosition) >= 0;
    }

    @Nullable
    NativeAdImpl getAd(int adjustedPosition) {
        return placedAds.get(adjustedPosition);
    }

    int toStreamPosition(int adjustedPosition) {
        // Adds the number of ads placed before the resulting stream position. With ads at 2 and 5,
        // position 7 maps to 9; with ads at 2 and 6, position 5 maps to 7.
        int streamPosition = adjustedPosition;
        for (int i = 0; i <= streamPosition; i++) {
            if (isPlaced(i)) {
                streamPosition++;
            }
        }
        return streamPosition;
    }
}
