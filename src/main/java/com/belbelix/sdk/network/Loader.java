package com.belbelix.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs one {@link Loadable} at a time off the calling thread and calls back on the Looper of the
 * thread that started it (the main Looper when that thread has none).
 */
public final class Loader {

    public interface Loadable {

        void cancelLoad();

        boolean isLoadCanceled();

        @WorkerThread
        void load() throws IOException, InterruptedException;
    }

    public interface Callback {

        void onLoadCanceled(@NonNull Loadable loadable);

        void onLoadCompleted(@NonNull Loadable loadable);

        void onLoadError(@NonNull Loadable loadable, @NonNull IOException exception);
    }

    @NonNull
    private final ExecutorService executor;

    /**
     * Only an executor this Loader made is shut down by release; a shared one is left running.
     */
    private final boolean ownsExecutor;

    @Nullable
    private LoadTask current;

    private volatile boolean released;

    public Loader(@NonNull final String threadName) {
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                return new Thread(runnable, threadName);
            }
        });
        this.ownsExecutor = true;
    }

    public Loader(@NonNull ExecutorService executor) {
        this.executor = executor;
        this.ownsExecutor = false;
    }

    public synchronized boolean isLoading() {
        return current != null;
    }

    /**
     * @throws IllegalStateException when a load is running or the Loader was released
     */
    public synchronized void startLoading(@NonNull Loadable loadable, @NonNull Callback callback) {
        if (released) {
            throw new IllegalStateException("Loader is released");
        }
        if (current != null) {
            throw new IllegalStateException("Loader is busy");
        }
        final Looper looper = Looper.myLooper();
        final LoadTask task = new LoadTask(loadable, callback,
                new Handler(looper != null ? looper : Looper.getMainLooper()));
        current = task;
        task.future = executor.submit(task);
    }

    /**
     * Cancels the running load, if any: it is told to stop and onLoadCanceled follows.
     */
    public void cancelLoading() {
        final LoadTask task;
        synchronized (this) {
            task = current;
            current = null;
        }
        if (task == null) {
            return;
        }
        task.stop();
        task.handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) {
                    task.callback.onLoadCanceled(task.loadable);
                }
            }
        });
    }

    /**
     * Stops the running load and the worker thread; no callback comes after this. The loadable is
     * not marked canceled: an ad runs the same loadable again on a fresh Loader (BaseAd.getLoader).
     */
    public void release() {
        final LoadTask task;
        synchronized (this) {
            released = true;
            task = current;
            current = null;
        }
        if (task != null) {
            task.interrupt();
        }
        if (ownsExecutor) {
            executor.shutdownNow();
        }
    }

    private final class LoadTask implements Runnable {

        @NonNull
        final Loadable loadable;

        @NonNull
        final Callback callback;

        @NonNull
        final Handler handler;

        @Nullable
        volatile Future<?> future;

        LoadTask(@NonNull Loadable loadable, @NonNull Callback callback, @NonNull Handler handler) {
            this.loadable = loadable;
            this.callback = callback;
            this.handler = handler;
        }

        void stop() {
            loadable.cancelLoad();
            interrupt();
        }

        /** Interrupts the worker running the load, without marking the loadable canceled. */
        void interrupt() {
            final Future<?> running = future;
            if (running != null) {
                running.cancel(true);
            }
        }

        @Override
        public void run() {
            IOException error = null;
            if (!loadable.isLoadCanceled()) {
                try {
                    loadable.load();
                } catch (IOException e) {
                    error = e;
                } catch (InterruptedException e) {
                    error = new IOException(e);
                } catch (RuntimeException e) {
                    error = new IOException(e);
                }
            }
            final IOException result = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(result);
                }
            });
        }

        /**
         * On the caller's Looper. isLoading is false again before the callback runs, so the
         * callback may start the next load.
         */
        private void deliver(@Nullable IOException error) {
            synchronized (Loader.this) {
                if (released || current != this) {
                    return;
                }
                current = null;
            }
            if (loadable.isLoadCanceled()) {
                callback.onLoadCanceled(loadable);
            } else if (error != null) {
                callback.onLoadError(loadable, error);
            } else {
                callback.onLoadCompleted(loadable);
            }
        }
    }
}
