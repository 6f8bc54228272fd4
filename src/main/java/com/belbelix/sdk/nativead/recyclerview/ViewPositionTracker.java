/*
 * Scroll listener that keeps a VisibleRange of adapter positions for a RecyclerView and reports
 * changes to a VisibleRangeListener. The first onScrolled call measures the range at once; later
 * movement only sets pendingUpdate, and the range is recomputed when scrolling turns idle.
 * Measuring goes through ChildViewLocator, which caches a LinearChildFinder per layout manager.
 * That finder locates the first and last children overlapping the padded viewport along the
 * layout's single scroll axis.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Printer;
import android.view.View;

class ViewPositionTracker extends RecyclerView.OnScrollListener {

    @NonNull
    private final ChildViewLocator childLocator;

    @NonNull
    private final VisibleRangeListener listener;

    @NonNull
    private final VisibleRange visibleRange;

    /**
     * Holds the last state seen by onScrollStateChanged; the int default 0 equals
     * SCROLL_STATE_IDLE, so isIdle is true before any state change.
     */
    private int scrollState;

    @VisibleForTesting
    boolean initialized;

    @VisibleForTesting
    boolean pendingUpdate;

    @VisibleForTesting
    ViewPositionTracker(@NonNull ChildViewLocator childLocator,
                        @NonNull VisibleRange visibleRange,
                        @NonNull VisibleRangeListener listener) {
        this.childLocator = childLocator;
        this.visibleRange = visibleRange;
        this.listener = listener;
    }

    /**
     * @param listener the listener to receive visible range updates
     */
    ViewPositionTracker(@NonNull VisibleRangeListener listener) {
        this(new ChildViewLocator(),
                new VisibleRange(),
                listener);
    }

    @NonNull
    VisibleRange getVisibleRange() {
        return visibleRange;
    }

    @VisibleForTesting
    void updateVisibleRange(@NonNull RecyclerView recyclerView) {
        // Set on every update so that a swapped layout manager discards the cached finder.
        childLocator.setLayoutManager(recyclerView.getLayoutManager());

        final View firstVisibleView = childLocator.getFirstVisibleChild();
        final View lastVisibleView = childLocator.getLastVisibleChild();

        // Without a visible child or a valid adapter position for either end, the update is
        // abandoned and the previous range stays.
        if (firstVisibleView == null || lastVisibleView == null) {
            return;
        }

        int firstPos = recyclerView.getChildAdapterPosition(firstVisibleView);
        int lastPos = recyclerView.getChildAdapterPosition(lastVisibleView);

        if (firstPos == RecyclerView.NO_POSITION || lastPos == RecyclerView.NO_POSITION) {
            return;
        }

        // The listener fires only when the clamped range differs from the stored one.
        if (visibleRange.updateRange(firstPos, lastPos)) {
            listener.onVisibleRangeChanged(visibleRange);
        }
    }

    void dump(@NonNull Printer printer, @NonNull String prefix) {
        final String newPrefix = prefix + "  ";
        printer.println(prefix + "ViewPositionTracker {"
                + Integer.toHexString(System.identityHashCode(this))
                + "}");
        visibleRange.dump(printer, newPrefix);
    }

    boolean isIdle() {
        return scrollState == RecyclerView.SCROLL_STATE_IDLE;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        // Checked before scrollState is stored, so the refresh happens on the transition into idle
        // and only if movement was seen since the last refresh.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && pendingUpdate) {
            pendingUpdate = false;
            updateVisibleRange(recyclerView);
        }
        scrollState = newState;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        // The first callback measures immediately, giving an initial range before any idle
        // transition.
        if (initialized == false) {
            updateVisibleRange(recyclerView);
            initialized = true;
        }

        // A zero delta, as in the callback RecyclerView sends after layout, does not schedule a
        // refresh.
        if (dx != 0 || dy != 0) {
            pendingUpdate = true;
        }
    }

    interface VisibleRangeListener {

        void onVisibleRangeChanged(@NonNull VisibleRange range);
    }

    /**
     * Helper class capable of finding visible {@link android.view.View} children from
     * connected {@link android.support.v7.widget.RecyclerView}.
     */
    @VisibleForTesting
    static final class LinearChildFinder {

        @NonNull
        private final RecyclerView.LayoutManager layoutManager;

        @Nullable
        @VisibleForTesting
        final OrientationHelper orientationHelper;

        LinearChildFinder(@NonNull RecyclerView.LayoutManager manager) {
            this(manager, createOrientationHelper(manager));
        }

        @VisibleForTesting
        LinearChildFinder(@NonNull RecyclerView.LayoutManager layoutManager,
                          @Nullable OrientationHelper orientationHelper) {
            this.layoutManager = layoutManager;
            this.orientationHelper = orientationHelper;
        }

        @Nullable
        private static OrientationHelper createOrientationHelper(@NonNull RecyclerView.LayoutManager layoutManager) {
            // A layout manager scrolling both ways gets no helper, so the finder reports no
            // visible children; one scrolling neither way gets a horizontal helper.
            if (layoutManager.canScrollVertically() && layoutManager.canScrollHorizontally()) {
                return null;
            }

            if (layoutManager.canScrollVertically()) {
                return OrientationHelper.createVerticalHelper(layoutManager);
            }

            return OrientationHelper.createHorizontalHelper(layoutManager);
        }

        @Nullable
        private View findVisibleChild(int fromIndex, int toIndex) {
            if (orientationHelper == null) {
                return null;
            }

            final int start = orientationHelper.getStartAfterPadding();
            final int end = orientationHelper.getEndAfterPadding();
            // Walks from fromIndex toward toIndex, excluding toIndex, in whichever direction they
            // imply; equal bounds, as with zero children, return null.
            final int next = toIndex > fromIndex ? 1 : -1;
            for (int i = fromIndex; i != toIndex; i += next) {
                final View child = layoutManager.getChildAt(i);
                final int childStart = orientationHelper.getDecoratedStart(child);
                final int childEnd = orientationHelper.getDecoratedEnd(child);
                // Any overlap with the area between the paddings counts as visible. With start 0
                // and end 1000, a child spanning 950 to 1100 qualifies, but one spanning 1000 to
                // 1100 does not.
                if (childStart < end && childEnd > start) {
                    return child;
                }
            }

            return null;
        }

        @VisibleForTesting
        @Nullable
        View findFirstVisibleChild() {
            return findVisibleChild(0, layoutManager.getChildCount());
        }

        @VisibleForTesting
        @Nullable
        View findLastVisibleChild() {
            // Scans backward from the last child, stopping before index -1.
            return findVisibleChild(layoutManager.getChildCount() - 1, -1);
        }
    }

    static class ChildViewLocator {

        @Nullable
        private LinearChildFinder linearChildFinder;

        @Nullable
        private RecyclerView.LayoutManager layoutManager;

        /**
         * Compares by reference and clears the cached finder only when the manager actually
         * changes, so repeated updates reuse one finder.
         */
        private void setLayoutManager(@Nullable RecyclerView.LayoutManager manager) {
            if (layoutManager != manager) {
                layoutManager = manager;
                linearChildFinder = null;
            }
        }

        @NonNull
        private LinearChildFinder getChildFinder(@NonNull RecyclerView.LayoutManager layoutManager) {
            if (linearChildFinder == null) {
                linearChildFinder = new LinearChildFinder(layoutManager);
            }
            return linearChildFinder;
        }

        @Nullable
        View getFirstVisibleChild() {
            if (layoutManager == null) {
                return null;
            }
            return getChildFinder(layoutManager).findFirstVisibleChild();
        }

        @Nullable
        View getLastVisibleChild() {
            if (layoutManager == null) {
                return null;
            }
            return getChildFinder(layoutManager).findLastVisibleChild();
        }
    }
}
