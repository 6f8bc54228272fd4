/*
 * Turns visibility callbacks from a ViewVisibilityTracker into an impression once a view has
 * stayed visible for options.checkingTime. A visible callback records a start time and posts a
 * runnable that polls every 250 ms on a main-looper handler. An invisible callback cancels the
 * poll and clears the start time, so timing restarts on the next visible callback. Recording an
 * impression resets the same state, so a later visible callback begins a new measurement.
 */
package com.belbelix.sdk.mediation;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Printer;
import android.view.View;

public class ViewImpressionTracker implements ViewVisibilityTracker.Listener {

    public interface Listener {

        void recordImpression(@NonNull View view);
    }

    /**
     * Returns null when no live view tree observer was found for the view, so callers must handle
     * a missing tracker.
     */
    @Nullable
    public static ViewImpressionTracker from(@NonNull View view,
                                             @NonNull Listener listener,
                                             @NonNull ImpressionOptions options,
                                             @NonNull VisibilityChecker visibilityChecker) {
        final ViewVisibilityTracker visibilityTracker = ViewVisibilityTracker.
                from(view, options, visibilityChecker);
        if (visibilityTracker == null) {
            return null;
        }
        return new ViewImpressionTracker(
                listener,
                options,
                visibilityTracker,
                new Handler(Looper.getMainLooper()));
    }

    @NonNull
    private final Handler handler;

    @NonNull
    private final ViewVisibilityTracker visibilityTracker;

    @NonNull
    private final Runnable impressionRunnable;

    /**
     * The view whose visible streak is being timed, or null when none is; onViewVisible uses it to
     * ignore repeated callbacks while a streak runs.
     */
    @Nullable
    private View pollingView;

    /**
     * Uptime at which the current streak began, or 0 when idle, which toString prints as "empty".
     */
    private long startTimeMillis;

    private ViewImpressionTracker(@NonNull final Listener listener,
                                  @NonNull final ImpressionOptions options,
                                  @NonNull final ViewVisibilityTracker visibilityTracker,
                                  @NonNull final Handler handler) {
        this.visibilityTracker = visibilityTracker;
        this.handler = handler;
        this.impressionRunnable = new Runnable() {

            // Start 10000 and checkingTime 1000 make a run at uptime 11000 or later count as
            // elapsed.
            private boolean isElapsed() {
                final long now = SystemClock.uptimeMillis();
                return (now - startTimeMillis) >= options.checkingTime;
            }

            @Override
            public void run() {
                View view = visibilityTracker.getView();
                if (view == null) {
                    //view got reclaimed, we are done
                    destroy();
                    return;
                }
                // impression has been validated
                // recording it and cancelling it
                if (isElapsed()) {
                    // Resetting first cancels any pending poll and clears pollingView, so the next
                    // visible callback starts a fresh streak.
                    ViewImpressionTracker.this.reset();
                    listener.recordImpression(view);
                } else {
                    //scheduling a run
                    handler.postDelayed(impressionRunnable, 250);
                }
            }
        };
        // The visibility tracker posted its first delayed check when it was built; this object
        // receives that result only if the listener is set before the check runs.
        this.visibilityTracker.setListener(this);
    }

    /**
     * Shared by invisibility, impression recording and destroy, so each of them cancels the
     * pending poll and clears the streak.
     */
    private void reset() {
        handler.removeCallbacks(impressionRunnable);
        this.pollingView = null;
        startTimeMillis = 0L;
    }

    /**
     * Stopping the visibility tracker first removes its pending check and pre-draw listener, so no
     * new visible callback restarts polling after the local reset.
     */
    public void destroy() {
        visibilityTracker.destroy();
        reset();
    }

    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        printer.println(prefix +
                ViewImpressionTracker.class.getSimpleName() + "(" +
                toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
        printer.println(prefix + "  pollingView:");
        if (pollingView instanceof Dumpable) {
            ((Dumpable) pollingView).dump(printer, prefix + "    ");
        } else {
            printer.println(prefix + "    " + pollingView);
        }
        visibilityTracker.dump(printer, prefix + "  ");
    }

    @Override
    public void onViewInvisible(@NonNull View view) {
        reset();
    }

    @Override
    public void onViewVisible(@NonNull View view) {
        if (view.equals(pollingView)) {
            //we have already polled this
            return;
        }
        // Visible at uptime 5000 with checkingTime 1000, polls run near 5250, 5500 and 5750, and
        // the one at 6000 or later records the impression.
        this.pollingView = view;
        startTimeMillis = SystemClock.uptimeMillis();
        //we need a delayed runnable to schedule the impression measurement
        handler.postDelayed(impressionRunnable, 250);
    }

    @NonNull
    @Override
    public String toString() {
        // Shows the streak start, which is an uptime rather than a duration, through
        // formatElapsedTime in seconds.
        return "startTimeMillis:"
                + (startTimeMillis == 0 ? "empty" :
                DateUtils.formatElapsedTime(startTimeMillis / DateUtils.SECOND_IN_MILLIS));
    }
}
