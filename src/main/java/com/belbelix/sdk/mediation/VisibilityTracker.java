package com.belbelix.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * VisibilityTracker is a collection that uses either a
 * {@link android.view.ViewTreeObserver.OnPreDrawListener} (for Activity)
 * or a {@link java.util.concurrent.ScheduledExecutorService}  (for anything else)
 * under the hood to track a collection of views.
 * <p>
 * The primary purpose of this class is to track the visibility of impression-related views,
 * either hosted in an {@link android.app.Activity} or off it.
 *
 * @see PreDrawVisibilityTracker
 * @see ScheduledVisibilityTracker
 */
public abstract class VisibilityTracker {


    /**
     * A collection of known views at runtime, provided through
     * {@link #addView(View, VisibilityChecker, VisibilityOptions)}.
     */
    @NonNull
    final Map<View, TrackedView> trackedViews;


    /**
     * A reusable list of views that need to be removed in order to save allocations.
     */
    @NonNull
    private final ArrayList<View> viewsToRemove;


    /**
     * A counter of access modifications on this class, used as a timestamp for stale view removal.
     */
    private long accessCounter;

    /**
     * A counter of destroy calls, used for debugging purposes only.
     */
    private long destroyCounter;

    /**
     * A listener interface through which tracked view changes are received.
     */
    public interface Listener {

        /**
         * Will be called when visibility changes are detected in any of the tracked views.
         *
         * @param viewsNowVisible a list of views that have now turned visible
         * @param viewsNowHidden  a list of views that have now turned hidden
         */
        public void onVisibilityChanged(@NonNull List<View> viewsNowVisible,
                                        @NonNull List<View> viewsNowHidden);
    }

    /**
     * A Listener to deliver changes about visibility in this instance's views.
     */
    @Nullable
    private Listener listener;

    /**
     * Returns a new instance of VisibilityTracker depending on the
     * {@link android.content.Context} that will be used to track the view.
     *
     * @param context the current context used to setup the returned VisibilityTracker.
     * @return the VisibilityTracker to use.
     */
    @NonNull
    public static VisibilityTracker build(@NonNull Context context) {
        // Activities get checks driven by pre-draws. Any other context falls back to background
        // polling.
        if (context instanceof Activity) {
            return new PreDrawVisibilityTracker();
        }
        return new ScheduledVisibilityTracker();
    }


    /**
     * WeakHashMap keys let tracked views be collected, and their entries then drop out on their
     * own.
     */
    VisibilityTracker() {
        //this constructor initializes all variables but with a default map.
        this(new WeakHashMap<View, TrackedView>(10));
    }

    @VisibleForTesting
    VisibilityTracker(@NonNull Map<View, TrackedView> trackedViews) {
        this.trackedViews = trackedViews;
        this.viewsToRemove = new ArrayList<>(50);
    }

    /**
     * Deferred work on starting the tracking of a specific view.
     *
     * @param view the view to be tracked
     */
    protected abstract void startTracking(@NonNull View view);


    private void removeStaleViews(long oldestAccessTimestamp) {
        // remove stale entries in trackedViews
        for (final Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
            // Keys are gathered first and removed afterwards, since removing while iterating the
            // entry set would break the iterator.
            if (entry.getValue().timestamp < oldestAccessTimestamp) {
                viewsToRemove.add(entry.getKey());
            }
        }
        for (final View view : viewsToRemove) {
            this.removeView(view);
        }
        viewsToRemove.clear();
    }

    /**
     * Adds the provided view to the collection of tracked views in this instance.
     * If the view is already tracked, its checker and rules are replaced.
     *
     * @param view the view to add to our collection
     * @param checker the checker used to assess this view's visibility
     * @param rules the rules to check this view's visibility with
     */
    public void addView(@NonNull View view,
                        @NonNull VisibilityChecker checker,
                        @NonNull VisibilityOptions rules) {
        // timestamp is the counter value before this addition, so re-adding a view refreshes it
        // and keeps it from being dropped as stale.
        final TrackedView trackedView = new TrackedView(accessCounter, checker, rules);
        final boolean existing = this.trackedViews.put(
                view,
                trackedView) != null;

        // update access
        this.accessCounter++;

        //every 50 additions, drop the views not added within the last 50 additions
        if (this.accessCounter % 50 == 0) {
            // For example, after the 100th addition, entries with timestamp below 50 go. These are
            // views not re-added since the 50th addition.
            removeStaleViews(this.accessCounter - 50);
        }

        if (!existing) {
            // Re-adding a tracked view only swaps its checker and rules, because tracking already
            // started for it.
            startTracking(view);
        }
    }

    /**
     * Removes a view from the collection of tracked views.
     *
     * @param view the view to remove
     */
    void removeView(@NonNull View view) {
        this.trackedViews.remove(view);
    }

    /**
     * A cleanup call to this class whenever no longer needed.
     * No tracked views will receive any future callback.
     */
    public void clear() {
        trackedViews.clear();
    }

    /**
     * Destroy this VisibilityTracker, clearing its tracked views and its listener.
     */
    public void destroy() {
        // Only used by toString().
        destroyCounter++;
        this.clear();
        // With the listener gone, a check that was already posted delivers nothing.
        this.listener = null;
    }

    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix +
                VisibilityTracker.class.getSimpleName() + " (" + toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        for (Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
            if (entry.getKey() instanceof Dumpable) {
                ((Dumpable) entry.getKey()).dump(printer, prefix + "  ");
            } else {
                printer.println(prefix + "  " + entry.getKey().toString());
            }
        }
    }

    /**
     * Sets a {@link VisibilityTracker.Listener} to receive any visibility events.
     *
     * @param listener the listener through which events will be received
     */
    public void setListener(@Nullable final Listener listener) {
        this.listener = listener;
    }



    /**
     * An internal Runnable used to perform the visibility assessments asynchronously.
     */
    class VisibilityCheckTask implements Runnable {

        @NonNull
        private final ArrayList<View> visibleViews;

        @NonNull
        private final ArrayList<View> hiddenViews;

        VisibilityCheckTask() {
            this.hiddenViews = new ArrayList<>();
            this.visibleViews = new ArrayList<>();
        }

        /**
         * Iterates all visible / hidden views and populates {@link #visibleViews} and
         * {@link #hiddenViews} respectively.
         */
        @Override
        public void run() {
            // Every tracked view lands in exactly one of the two lists on each run, whether or not
            // it changed.
            for (final Map.Entry<View, TrackedView> entry : trackedViews.entrySet()) {
                View view = entry.getKey();
                TrackedView tracked = entry.getValue();

                if (tracked.isVisible(view)) {
                    visibleViews.add(view);
                } else {
                    hiddenViews.add(view);
                }
            }

            // notify the visibility listener of the net change this class is measuring
            if (VisibilityTracker.this.listener != null) {
                // The same list instances are reused and cleared right after this call, so
                // listeners must copy anything they keep.
                VisibilityTracker.this.listener.onVisibilityChanged(visibleViews, hiddenViews);
            }

            visibleViews.clear();
            hiddenViews.clear();
        }
    }

    /**
     * Returns the state of this VisibilityTracker.
     *
     * @return the state of this VisibilityTracker
     */
    @NonNull
    @Override
    public String toString() {
        return "accessCounter:" + accessCounter + ", destroyCounter:" + destroyCounter;
    }

    /**
     * A wrapper class for tracking a View instance.
     */
    @VisibleForTesting
    static class TrackedView {

        /**
         * The access counter value at which this view was added.
         */
        private final long timestamp;


        /**
         * A set of rules to be aware of when checking visibility.
         */
        @NonNull
        private final VisibilityOptions options;


        /**
         * An algorithm to verify visibility.
         */
        @NonNull
        private final VisibilityChecker checker;

        /**
         * timestamp comes from accessCounter and drives stale removal in addView.
         */
        private TrackedView(long timestamp,
                            @NonNull VisibilityChecker checker,
                            @NonNull VisibilityOptions options) {
            this.timestamp = timestamp;
            this.options = options;
            this.checker = checker;
        }

        boolean isVisible(@Nullable View view) {
            return checker.isVisible(view, options);
        }

    }
}
