/*
 * Places native ads taken from a StreamAdSource into a stream of content items, keeping a
 * StreamAdPositions snapshot of which combined slots hold ads. Changing the item count, the
 * translator or the visible range, or a report from the source that ads are available, calls
 * scheduleUpdate, which keeps at most one runUpdate posted to the handler at a time and remembers
 * later requests so the update runs once more. Each update fills free target slots inside the
 * visible range on a working copy, evicts ads over a memory-derived cap or past the last slot, and
 * commits the copy. It then tells the UpdateListener, but only when something changed.
 */
package com.belbelix.sdk.nativead;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v4.util.SparseArrayCompat;
import android.util.Printer;

import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

class StreamAdPlacement implements StreamAdSource.AdsAvailableListener {

    /**
     * Caps how many slots past the start the visible range may span in setRange.
     */
    @VisibleForTesting
    static final int AD_HEIGHT = 100;

    /**
     * Heap bytes budgeted per ad when deriving the cap: 3 * 1024 * 1024 * 2 = 6291456, i.e. 6 MiB.
     */
    @VisibleForTesting
    static final int AD_MEMORY_SIZE = 3 * 1024 * 1024 * 2;

    @NonNull
    @VisibleForTesting
    final VisibleRange visibleRange;

    @NonNull
    @VisibleForTesting
    StreamAdPositions positions;

    @NonNull
    public final String placementId;

    /**
     * Computed once, when the class loads, from the VM heap limit, and shared by every placement.
     */
    private static final int maxAds = calculateMaxAds(Runtime.getRuntime().maxMemory());

    @NonNull
    private final ClearCallback clearCallback;

    @NonNull
    private final StreamAdSource source;

    @NonNull
    private final Handler handler;

    @NonNull
    private final Runnable updateTask;

    /**
     * True from the moment updateTask is posted until runUpdate finishes, so repeated
     * scheduleUpdate calls never queue a second task.
     */
    private boolean pending;

    /**
     * Set when scheduleUpdate is called while an update is pending, so that exactly one extra
     * update runs after the current one.
     */
    private boolean rescheduleRequested;

    @Nullable
    private final NativeAdCallback callback;

    @Nullable
    private UpdateListener updateListener;

    @UiThread
    StreamAdPlacement(@NonNull StreamAdSource source,
                      @Nullable NativeAdCallback callback,
                      boolean isDynamicTemplate) {

        this.callback = callback;
        this.placementId = UUID.randomUUID().toString();

        source.setDynamicTemplate(isDynamicTemplate);
        this.source = source;

        // The no-argument Handler binds to the constructing thread's Looper, which is why the
        // constructor is @UiThread; every update runs on that thread.
        handler = new Handler();
        updateTask = new Runnable() {
            @Override
            public void run() {
                runUpdate();
            }
        };
        // Empty implementation, passed to positions.clear in reset.
        clearCallback = new ClearCallback() {
        };
        // Starts with zero items and no translator, so there are no target slots until
        // setPositionCount and setPositionTranslator supply them.
        positions = new StreamAdPositions.PositionsBuilder().build();

        visibleRange = new VisibleRange();
    }

    @VisibleForTesting
    static int calculateMaxAds(long maxMemory) {
        // Integer division by 6 MiB, clamped to 5..50: a 256 MiB heap gives 42 ads, a 16 MiB heap
        // gives 2 and is raised to 5, and a 512 MiB heap gives 85 and is lowered to 50.
        int maxAdCount = Math.round(maxMemory / AD_MEMORY_SIZE);
        if (maxAdCount < 5) {
            return 5;
        } else if (maxAdCount > 50) {
            return 50;
        } else {
            return maxAdCount;
        }
    }

    static class VisibleRange {

        private int start;

        private int end;

        @VisibleForTesting
        void setRange(int start, int end) {
            // A negative start becomes 0 and the end is capped at 100 slots past the start, so
            // setRange(-3, 250) stores start 0 and end 100.
            this.start = Math.max(start, 0);
            this.end = Math.min(end, this.start + AD_HEIGHT);
        }

        void dump(@NonNull Printer printer, @NonNull String indent) {
            printer.println(indent + "VisibleRange (start:" + start + ", end:" + end + ")");
        }
    }

    @NonNull
    @VisibleForTesting
    static List<StreamAdPositions.PlacedAd> excludeAds(
            @NonNull Collection<StreamAdPositions.PlacedAd> ads,
            @NonNull Collection<NativeAdImpl> exclude) {
        List<StreamAdPositions.PlacedAd> result = new LinkedList<>();
        for (StreamAdPositions.PlacedAd ad : ads) {
            // Keeps the input order and drops every placed ad whose NativeAdImpl is in the exclude
            // collection.
            if (!exclude.contains(ad.ad)) {
                result.add(ad);
            }
        }
        return result;
    }

    @NonNull
    @VisibleForTesting
    static Collection<NativeAdImpl> selectEvictedAds(
            @NonNull List<StreamAdPositions.PlacedAd> ads,
            @NonNull Comparator<StreamAdPositions.PlacedAd> comparable,
            int maxAds) {
        Set<NativeAdImpl> result = new LinkedHashSet<>();
        // Returns nothing when the count is already within the limit or the limit is negative;
        // with 5 ads and a limit of 3, the two oldest are returned.
        if (maxAds >= 0 && ads.size() > maxAds) {
            // Sorts a copy so the caller's list keeps its order; with the ascending comparator the
            // oldest ad sits at index 0 and is removed first.
            List<StreamAdPositions.PlacedAd> adsCopy = new LinkedList<>(ads);
            Collections.sort(adsCopy, comparable);
            do {
                result.add(adsCopy.remove(0).ad);
            } while (adsCopy.size() > maxAds);
        }
        return result;
    }

    @VisibleForTesting
    static class ByTimeComparator implements Comparator<StreamAdPositions.PlacedAd> {
        @Override
        public int compare(StreamAdPositions.PlacedAd a, StreamAdPositions.PlacedAd b) {
            if (a.placedAtMillis < b.placedAtMillis) {
                return -1;
            } else if (a.placedAtMillis > b.placedAtMillis) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    @NonNull
    @VisibleForTesting
    Collection<NativeAdImpl> collectEvictedAds(@NonNull SparseArrayCompat<StreamAdPositions.PlacedAd> placedAds) {
        Set<NativeAdImpl> visibleAds = new LinkedHashSet<>();
        Set<StreamAdPositions.PlacedAd> consideredAds = new LinkedHashSet<>(placedAds.size());
        Set<NativeAdImpl> outOfBounds = new LinkedHashSet<>();
        // The last slot of the checked layout: the committed content count plus the given placed
        // ads.
        int lastSlot = positions.getTotalCount() - positions.getPlacedAds().size() + placedAds.size() - 1;
        for (int i = placedAds.size() - 1; i >= 0; --i) {
            int position = placedAds.keyAt(i);
            StreamAdPositions.PlacedAd placedAd = placedAds.valueAt(i);
            // Ads beyond the last slot are always evicted, visible or not.
            if (position > lastSlot) {
                outOfBounds.add(placedAd.ad);
            }
            // Ads inside the half-open range [start, end) are never evicted by age, but they still
            // count against maxAds below.
            if (visibleRange.start <= position && position < visibleRange.end) {
                visibleAds.add(placedAd.ad);
            }
            consideredAds.add(placedAd);
        }
        // Only ads outside the visible range compete for the places left over: with maxAds 5, 2
        // visible ads and 4 others, the limit is 3 and the single oldest non-visible ad is
        // evicted.
        Collection<NativeAdImpl> evictedAds = selectEvictedAds(excludeAds(consideredAds, visibleAds), new ByTimeComparator(),
                maxAds - visibleAds.size());
        // Ads past the last slot are added after the age-based picks; the set keeps one entry per
        // ad if an ad falls into both groups.
        evictedAds.addAll(outOfBounds);
        return evictedAds;
    }

    void reset() {
        pending = false;
        rescheduleRequested = false;
        // Drops any queued updateTask so that no fill runs against the source and positions that
        // are being cleared.
        handler.removeCallbacks(updateTask);
        source.clear();
        positions.clear(clearCallback);
    }

    void setPositionCount(int count) {
        // Rebuilding recomputes the target slots for the new item count while keeping the
        // translator and the placed ads.
        positions = positions.toBuilder().setCount(count).build();
        scheduleUpdate();
    }

    void setVisibleRange(int start, int end) {
        visibleRange.setRange(start, end);
        scheduleUpdate();
    }

    void dump(@NonNull Printer printer, @NonNull String indent) {
        printer.println(indent + "StreamAdPlacement (" + placementId + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        visibleRange.dump(printer, indent + "  ");
        source.dump(printer, indent + "  ");
        positions.dump(printer, indent + "  ");
    }

    void setPoolSettings(@Nullable InFeedAdPoolSettings settings) {
        // A null settings object leaves the source's current TTL and capacity unchanged.
        if (settings != null) {
            source.setSettings(settings.adUnitTtlMillis, settings.capacity);
        }
    }

    void setPositionTranslator(@Nullable StreamAdPositionTranslator translator) {
        positions = positions.toBuilder().setTranslator(translator).build();
        scheduleUpdate();
    }

    void setUpdateListener(@NonNull UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    int toOriginalPosition(int index) {
        return positions.toOriginalPosition(index);
    }

    void loadAds() {
        source.loadAd(callback, this);
    }

    int getPositionCount() {
        return positions.getTotalCount();
    }

    boolean hasAdAt(int index) {
        return positions.isPlaced(index);
    }

    @Nullable
    NativeAdImpl getAdAt(int index) {
        return positions.getAd(index);
    }

    @Override
    public void onAdsAvailable() {
        scheduleUpdate();
    }

    interface UpdateListener {

        void onAdsChanged();
    }

    interface ClearCallback {
    }

    private void scheduleUpdate() {
        if (pending) {
            // A request made while an update is pending is recorded rather than posted, so bursts
            // of changes collapse into at most one follow-up run.
            rescheduleRequested = true;
            return;
        }
        pending = true;
        handler.post(updateTask);
    }

    private void runUpdate() {
        // Returns early when reset has cleared pending, so a task that still runs does nothing.
        if (!pending) {
            return;
        }

        fillPositions();

        // Cleared only after filling, so calls made during fillPositions, such as from the
        // listener, set rescheduleRequested instead of posting a second task.
        pending = false;

        if (rescheduleRequested) {
            rescheduleRequested = false;
            scheduleUpdate();
        }
    }

    private void fillPositions() {
        int start = visibleRange.start;
        // Makes the visible end inclusive for the loop below.
        int end = visibleRange.end - 1;
        boolean changed = false;
        // The working copy's builder clones the placed-ads array, so the committed positions stay
        // untouched until the commit further down.
        StreamAdPositions positionsBefore = positions.toBuilder().build();
        // Checks the start slot first even if it is not a target, then jumps from target to
        // target; nextTargetAfter returns -1 when none is left, which ends the loop.
        for (int current = start; current <= end && current != -1; current = positionsBefore.nextTargetAfter(current)) {
            if (positionsBefore.isTarget(current)) {
                NativeAdImpl addedAd = source.dequeueAd();
                if (addedAd == null) {
                    // The source is empty, so remaining targets stay open until onAdsAvailable
                    // schedules another update.
                    break;
                }
                // Rebuilding turns the filled slot from a target into a placed ad and recomputes
                // targets over the now larger total count.
                positionsBefore = positionsBefore.toBuilder().placeAd(current, addedAd).build();
                changed = true;
                // a placed ad shifts the following items, so the range grows by one
                if (end < positions.getTotalCount() - 2) {
                    end++;
                }
            }
        }

        // Eviction is checked on the working copy, so ads placed in this same pass can also be
        // removed.
        Collection<NativeAdImpl> adsToRemove = collectEvictedAds(positionsBefore.getPlacedAds());
        if (!adsToRemove.isEmpty()) {
            changed = true;
            StreamAdPositions.PositionsBuilder positionsBuilder = positionsBefore.toBuilder();
            for (NativeAdImpl adImpl : adsToRemove) {
                // The flag passed is whether the source no longer holds this ad.
                positionsBuilder.removeAd(adImpl, !source.hasAd(adImpl));
            }
            positionsBefore = positionsBuilder.build();
        }

        // Positions are replaced and the listener called only when at least one ad was placed or
        // evicted.
        if (changed) {
            positions = positionsBefore;
            if (updateListener != null) {
                updateListener.onAdsChanged();
            }
        }
    }
}
