/*
 * Records an impression once a registered view has stayed visible for its configured checking
 * time. Views registered with addView go into trackedViews and the visibility tracker. The
 * tracker's listener moves views that became visible into pollingViews, stamping when they were
 * first seen, drops views that became invisible, and schedules a poll. The poller runs on the
 * main-thread handler every 250 ms while any view is polling; it records the impression for views
 * whose time has elapsed and stops tracking them. In the public constructor both maps are
 * weak-keyed by view.
 */
package com.belbelix.sdk.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImpressionTracker {

    public interface ImpressionInterface {
        boolean isImpressionRecorded();
        void recordImpression(View view);
    }

    @NonNull
    private final Map<View, TrackedImpression> trackedViews;
    @NonNull
    private final Map<View, TrackedImpression> pollingViews;
    @NonNull
    private final VisibilityTracker visibilityTracker;
    @Nullable
    @VisibleForTesting
    VisibilityTracker.Listener listener;
    @NonNull
    private final Handler handler;
    @NonNull
    private final ImpressionPoller poller;
    /**
     * Prevents the poller from being posted twice; it is reset when the poller runs or on clear.
     */
    private boolean pollingScheduled;

    public ImpressionTracker(@NonNull final Context context) {
        this(new WeakHashMap<View, TrackedImpression>(),
                new WeakHashMap<View, TrackedImpression>(),
                VisibilityTracker.build(context),
                new Handler(Looper.getMainLooper()));
    }

    @VisibleForTesting
    ImpressionTracker(@NonNull final Map<View, TrackedImpression> trackedViews,
                      @NonNull final Map<View, TrackedImpression> pollingViews,
                      @NonNull final VisibilityTracker visibilityTracker,
                      @NonNull final Handler handler) {
        this.trackedViews = trackedViews;
        this.pollingViews = pollingViews;
        this.visibilityTracker = visibilityTracker;
        listener = new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull final List<View> visibleViews, @NonNull final List<View> invisibleViews) {
                for (final View view : visibleViews) {
                    updatePollingView(view);
                }

                for (final View view : invisibleViews) {
                    removePollingView(view);
                }

                schedulePoll();
            }
        };

        this.visibilityTracker.setListener(listener);

        this.handler = handler;
        poller = new ImpressionPoller();
    }

    private void updatePollingView(@NonNull final View view) {
        TrackedImpression trackedImpression = trackedViews.get(view);
        // A view reported visible but no longer tracked is removed everywhere, including from the
        // visibility tracker, so it stops being reported.
        if (trackedImpression == null) {
            removeView(view);
            return;
        }
        TrackedImpression polledImpression = pollingViews.get(view);

        // TrackedImpression uses identity equality, so the timer restarts only when the view is
        // not yet polling or was re-registered with a new entry. A view already polling keeps its
        // first-seen time across repeated visible reports.
        if (polledImpression == null || !trackedImpression.equals(polledImpression)) {
            trackedImpression.firstSeen = SystemClock.uptimeMillis();
            pollingViews.put(view, trackedImpression);
        }
    }

    private void removePollingView(@NonNull final View view) {
        pollingViews.remove(view);
    }

    @VisibleForTesting
    void schedulePoll() {
        if (pollingScheduled) {
            return;
        }

        pollingScheduled = true;
        // The poll interval is fixed at 250 ms whatever checkingTime is. For example, a view that
        // starts polling with no poll pending and the default 500 ms is recorded on the second
        // poll, about 500 ms later.
        handler.postDelayed(poller, 250);
    }

    @VisibleForTesting
    void trackView(@NonNull final View view, @NonNull final TrackedImpression trackedImpression) {
        // Re-adding the same entry object does nothing; any other entry replaces the old
        // registration and resets its polling state.
        if (trackedViews.get(view) == trackedImpression) {
            return;
        }

        removeView(view);
        // A view whose impression is already recorded is only unregistered, never tracked again.
        if (!trackedImpression.impression.isImpressionRecorded()) {
            trackedViews.put(view, trackedImpression);
            visibilityTracker.addView(view, trackedImpression.checker, trackedImpression.options);
        }
    }

    public void addView(@NonNull final View view,
                        @NonNull final ImpressionInterface impression,
                        @NonNull final VisibilityChecker checker,
                        @NonNull final ImpressionOptions options) {
        trackView(view, new TrackedImpression(impression, checker, options));
    }

    public void clear() {
        trackedViews.clear();
        pollingViews.clear();
        visibilityTracker.clear();
        handler.removeMessages(0);
        pollingScheduled = false;
    }

    public void destroy() {
        clear();
        visibilityTracker.destroy();
        listener = null;
    }

    public void dump(@NonNull final Printer printer, @NonNull final String prefix) {
        // Prints the tracker's identity hash, then each tracked and polling view, letting Dumpable
        // views describe themselves, and finally the visibility tracker at a deeper indent.
        printer.println(prefix + "ImpressionTracker(pollingScheduled:" + pollingScheduled + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  trackedViews:");
        for (final Map.Entry<View, TrackedImpression> entry : trackedViews.entrySet()) {
            View view = entry.getKey();
            if (view instanceof Dumpable) {
                ((Dumpable) view).dump(printer, prefix + "    ");
            } else {
                printer.println(prefix + "    " + view.toString());
            }
        }
        printer.println(prefix + "  pollingViews:");
        for (final Map.Entry<View, TrackedImpression> entry : pollingViews.entrySet()) {
            View view = entry.getKey();
            if (view instanceof Dumpable) {
                ((Dumpable) view).dump(printer, prefix + "    ");
            } else {
                printer.println(prefix + "    " + view.toString());
            }
        }
        visibilityTracker.dump(printer, prefix + "  ");
    }

    public void removeView(@NonNull final View view) {
        // Removes the view from both maps and the visibility tracker, so no later poll records an
        // impression for it.
        trackedViews.remove(view);
        pollingViews.remove(view);
        visibilityTracker.removeView(view);
    }

    @VisibleForTesting
    class ImpressionPoller implements Runnable {
        /**
         * Reused list of views to drop after the loop, because removing from pollingViews while
         * iterating its entry set would break the iterator.
         */
        @NonNull
        private final ArrayList<View> viewsToRemove;

        ImpressionPoller() {
            viewsToRemove = new ArrayList<>();
        }

        @Override
        public void run() {
            // Reset first so that the schedulePoll call at the end can post again.
            pollingScheduled = false;

            for (final Map.Entry<View, TrackedImpression> entry : pollingViews.entrySet()) {
                final TrackedImpression trackedImpression = entry.getValue();
                if (trackedImpression.hasElapsed()) {
                    final View view = entry.getKey();
                    // An impression already recorded elsewhere is not recorded again, but the view
                    // is still dropped.
                    if (!trackedImpression.impression.isImpressionRecorded()) {
                        trackedImpression.impression.recordImpression(view);
                    }
                    viewsToRemove.add(view);
                }
            }

            for (final View view : viewsToRemove) {
                removeView(view);
            }
            viewsToRemove.clear();

            // Polling continues only while some view is still waiting out its checking time.
            if (!pollingViews.isEmpty()) {
                schedulePoll();
            }
        }
    }

    /**
     * One addView registration. firstSeen is taken again each time the view is reported visible
     * and starts polling.
     */
    static class TrackedImpression {
        @NonNull
        final ImpressionInterface impression;
        @NonNull
        final VisibilityChecker checker;
        @NonNull
        final ImpressionOptions options;
        /**
         * Uptime in milliseconds, first set at construction.
         */
        long firstSeen;

        TrackedImpression(@NonNull final ImpressionInterface impression,
                          @NonNull final VisibilityChecker checker,
                          @NonNull final ImpressionOptions options) {
            this.impression = impression;
            this.checker = checker;
            this.options = options;
            firstSeen = SystemClock.uptimeMillis();
        }

        /**
         * Measured from when the view started polling. For example, visible at 10000 with
         * checkingTime 500, this is true from uptime 10500 on.
         */
        boolean hasElapsed() {
            return (SystemClock.uptimeMillis() - firstSeen >= options.checkingTime);
        }
    }
}
