/*
 * Runs a listener once after a delay on the given Handler unless cancelled first; schedule resets
 * the fired flag so the task can be reused.
 */
package com.belbelix.sdk.base;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

class TimeoutTask implements Runnable {

    @NonNull
    private final Handler handler;
    @NonNull
    private final TimeoutListener listener;

    /**
     * Set once the listener has run; blocks repeat calls until the next schedule.
     */
    @VisibleForTesting
    boolean fired;

    TimeoutTask(@NonNull Handler handler, @NonNull TimeoutListener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void cancel() {
        handler.removeCallbacks(this);
    }

    void schedule(long delayMillis) {
        // A zero or negative delay schedules nothing and leaves fired unchanged.
        if (delayMillis > 0) {
            fired = false;
            handler.postDelayed(this, delayMillis);
        }
    }

    @Override
    public void run() {
        // ensure to remove any delayed callback and fire the listener only once
        handler.removeCallbacks(this);

        if (!fired) {
            fired = true;
            listener.onTimeout();
        }
    }

    interface TimeoutListener {
        void onTimeout();
    }
}
