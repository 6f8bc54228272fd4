/*
 * Runs uploads one at a time on a single Loader. Each enqueued signal gets its own SignalLoadable,
 * while load runs the shared sender job list without a signal. A signal that arrives while a load
 * is running waits in pending. Each finished load then starts at most one waiting signal. The
 * builder fills unset values from a ClientConfig and creates the encryptor factory, signals
 * storage, HttpClient and main-thread Handler that the sender and the factory share.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

@SuppressWarnings("all")
class UploadQueue {

    @NonNull
    private final Loader loader;
    @NonNull
    private final JobList sender;
    @NonNull
    private final LoadableFactory factory;
    @NonNull
    private final Deque<Signal> pending;

    private UploadQueue(@NonNull Loader loader, @NonNull JobList sender, @NonNull LoadableFactory factory) {
        this.pending = new ArrayDeque<>();
        this.loader = loader;
        this.sender = sender;
        this.factory = factory;
    }

    /**
     * Starts only the oldest waiting signal. The call re-enters enqueue under the same lock. If
     * the loader still reports loading, that signal is appended again at the tail.
     */
    private void sendNext() {
        synchronized (this) {
            if (!this.pending.isEmpty()) {
                this.enqueue(this.pending.pollFirst());
            }
        }
    }

    /**
     * The callback, when given, runs exactly once, whether the load is skipped, canceled,
     * completed or fails.
     */
    void load(@Nullable final Insights.Callback callback) {
        // A running load runs these jobs too.
        if (this.loader.isLoading()) {
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        this.loader.startLoading(this.sender, new Loader.Callback() {
            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    UploadQueue.this.sendNext();
                }
            }

            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    UploadQueue.this.sendNext();
                }
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
                if (callback != null) {
                    callback.onComplete();
                } else {
                    UploadQueue.this.sendNext();
                }
            }
        });
    }

    /**
     * Each signal gets its own loadable. Cancel, success and error all move on to the next pending
     * signal, so one failure does not stall the queue. While a load runs the signal waits in
     * pending.
     */
    synchronized void enqueue(@NonNull Signal signal) {
        // pending has no size limit, so signals accumulate for as long as loads keep running.
        if (this.loader.isLoading()) {
            this.pending.addLast(signal);
            return;
        }
        this.loader.startLoading(this.factory.createLoadable(signal), new Loader.Callback() {
            @Override
            public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
                UploadQueue.this.sendNext();
            }

            @Override
            public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
                UploadQueue.this.sendNext();
            }

            @Override
            public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
                UploadQueue.this.sendNext();
            }
        });
    }

    static class UploadQueueBuilder {

        @Nullable
        private ClientConfig config;
        @Nullable
        private String name;
        @Nullable
        private String url;
        @Nullable
        private Integer timeout;
        @Nullable
        private File cacheDir;
        @Nullable
        private Loader loader;
        @Nullable
        private Handler handler;
        @Nullable
        private JobList sender;
        @Nullable
        private LoadableFactory factory;

        @NonNull
        UploadQueueBuilder setConfig(@Nullable ClientConfig config) {
            this.config = config;
            return this;
        }

        /**
         * Any value still null is taken from config. A null config becomes the default
         * ClientConfig first.
         */
        @NonNull
        UploadQueue build(@NonNull Context context) {
            if (this.config == null) {
                this.config = new ClientConfig.InsightsConfigBuilder().build();
            }
            if (this.name == null) {
                this.name = this.config.name;
            }
            if (this.url == null) {
                this.url = this.config.url;
            }
            if (this.cacheDir == null) {
                this.cacheDir = this.config.cacheDir;
            }
            if (this.timeout == null) {
                this.timeout = this.config.timeout;
            }
            // One instance of each is shared by the sender and the factory, so the full job list
            // and per-signal loads use the same storage and client.
            final RsaEncrypterFactory encryptorFactory = new RsaEncrypterFactory();
            final SignalsStorage signalsCache = new SignalsStorage(context, cacheDir);
            final HttpClient client = new HttpClient(this.timeout);
            if (this.handler == null) {
                // Defaults to the main looper's handler, which the jobs receive through the sender
                // and each SignalLoadable.
                this.handler = new Handler(Looper.getMainLooper());
            }
            if (this.loader == null) {
                this.loader = new Loader(this.name);
            }
            if (this.sender == null) {
                this.sender = new JobList(context, this.url, client, encryptorFactory, signalsCache, this.handler);
            }
            if (this.factory == null) {
                this.factory = new LoadableFactory(context, this.url, client, encryptorFactory, signalsCache, this.handler);
            }
            return new UploadQueue(this.loader, this.sender, this.factory);
        }

    }

    /**
     * Carries the shared dependencies so that every enqueued signal gets a new SignalLoadable
     * built on the same context, url, client, encryptor factory, storage and handler.
     */
    private static final class LoadableFactory {

        @NonNull
        private final Context context;
        @NonNull
        private final String url;
        @NonNull
        private final HttpClient client;
        @NonNull
        private final EncryptorFactory store;
        @NonNull
        private final SignalsStorage cache;
        @NonNull
        private final Handler handler;

        private LoadableFactory(@NonNull Context context, @NonNull String url, @NonNull HttpClient client, @NonNull EncryptorFactory store, @NonNull SignalsStorage cache, @NonNull Handler handler) {
            this.context = context;
            this.url = url;
            this.client = client;
            this.store = store;
            this.cache = cache;
            this.handler = handler;
        }

        @NonNull
        SignalLoadable createLoadable(@NonNull Signal signal) {
            return new SignalLoadable(this.context, signal, this.url, this.client, this.store, this.cache, this.handler);
        }

    }

}
