/*
 * Runs loads one at a time on a single, lazily created Loader and queues any load that arrives
 * while it is busy. enqueue starts a load at once when the loader is idle and otherwise appends it
 * to a FIFO queue. Each completion, cancel or error callback first forwards to the caller's
 * callback and then starts the oldest queued load. The queue and the loader are touched only while
 * holding this instance's monitor. cancel and release both drop every queued load before
 * cancelling or releasing the loader.
 */
package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class LoaderSingleThreadDispatcher {

    @Nullable
    private Loader loader;

    @NonNull
    private final String threadName;

    @NonNull
    private final Deque<PendingLoad> pendingLoads = new ArrayDeque<PendingLoad>();

    public LoaderSingleThreadDispatcher(@NonNull String threadName) {
        this.threadName = threadName;
    }

    /**
     * With an empty queue this does nothing and leaves the loader idle, so the next enqueue starts
     * straight away instead of queueing.
     */
    private void dispatchNext() {
        synchronized (this) {
            if (!pendingLoads.isEmpty()) {
                startLoad(pendingLoads.pollFirst());
            }
        }
    }

    private void startLoad(@NonNull final PendingLoad pendingLoad) {
        // The caller's callback runs before dispatchNext, so a load B queued behind A starts only
        // after A's callback has returned.
        getLoader().startLoading(pendingLoad.loadable, new Loader.Callback() {
            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                pendingLoad.callback.onLoadCanceled(loadable);
                dispatchNext();
            }

            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                pendingLoad.callback.onLoadCompleted(loadable);
                dispatchNext();
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
                pendingLoad.callback.onLoadError(loadable, exception);
                dispatchNext();
            }
        });
    }

    @NonNull
    private Loader getLoader() {
        // The null check and assignment are not atomic by themselves; they rely on the caller
        // holding the monitor.
        if (loader == null) {
            loader = new Loader(threadName);
        }
        return loader;
    }

    public void cancel() {
        synchronized (this) {
            pendingLoads.clear();
            // The queue is cleared first, so a dispatchNext triggered by the cancelled load finds
            // nothing left to start.
            getLoader().cancelLoading();
        }
    }

    public void enqueue(@NonNull Loader.Loadable loadable, @NonNull Loader.Callback callback) {
        synchronized (this) {
            final PendingLoad pendingLoad = new PendingLoad(loadable, callback);
            Loader loader = getLoader();
            // For example, enqueue A while idle and it starts now; enqueue B while A runs and B
            // waits until A's callback calls dispatchNext.
            if (loader.isLoading()) {
                pendingLoads.add(pendingLoad);
            } else {
                startLoad(pendingLoad);
            }
        }
    }

    public void release() {
        synchronized (this) {
            pendingLoads.clear();
            // If no load was ever enqueued, getLoader creates a Loader here only to release it.
            getLoader().release();
        }
    }

    private static final class PendingLoad {

        @NonNull
        private final Loader.Loadable loadable;

        @NonNull
        private final Loader.Callback callback;

        private PendingLoad(@NonNull Loader.Loadable loadable, @NonNull Loader.Callback callback) {
            this.loadable = loadable;
            this.callback = callback;
        }

    }

}
