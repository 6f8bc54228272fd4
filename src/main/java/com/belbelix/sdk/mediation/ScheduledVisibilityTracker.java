package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Polls the tracked views on one background thread every THROTTLE_MILLIS, starting with the first
 * new view and stopping once none remain.
 */
public class ScheduledVisibilityTracker extends VisibilityTracker {

    @NonNull
    private ScheduledExecutorService executor;

    @NonNull
    private final AtomicBoolean running;

    //needs to be instantiated in the outer class constructor
    @SuppressWarnings("NonStaticInnerClassInSecureContext")
    private class ScheduledCheckTask extends VisibilityCheckTask {

        @Override
        public void run() {
            super.run();
            if (trackedViews.isEmpty()) {
                // Once running is false again, the next addView of a new view restarts scheduling.
                stopScheduling();
            }
        }

    }

    @NonNull
    private final Runnable checkTask;

    @Nullable
    private ScheduledFuture<?> future;

    @SuppressWarnings("MagicNumber")
    private synchronized void startScheduling() {
        // The compareAndSet ensures only one periodic task exists, even when called concurrently.
        if (running.get() || !running.compareAndSet(false, true)) {
            //must call stopScheduling() before rescheduling
            return;
        }
        // A destroyed tracker that is given views again gets a new thread.
        if (executor.isShutdown()) {
            executor = Executors.newScheduledThreadPool(1);
        }
        //start the check task scheduling
        future = executor.scheduleWithFixedDelay(checkTask, 0,
                ViewVisibilityTracker.THROTTLE_MILLIS, TimeUnit.MILLISECONDS);
    }

    private synchronized void stopScheduling() {
        if (!running.get() || !running.compareAndSet(true, false)) {
            //must call startScheduling() before stopping
            return;
        }
        //cancel the check task
        if (future != null) {
            // Passing true interrupts a check that is already running.
            future.cancel(true);
        }
    }

    public ScheduledVisibilityTracker() {
        //this constructor initializes all variables
        this.executor = Executors.newScheduledThreadPool(1);
        this.running = new AtomicBoolean(false);
        this.checkTask = new ScheduledCheckTask();
    }

    @Override
    protected void startTracking(@NonNull View view) {
        startScheduling();
    }

    @Override
    public void destroy() {
        stopScheduling();
        executor.shutdown();
        super.destroy();
    }
}
