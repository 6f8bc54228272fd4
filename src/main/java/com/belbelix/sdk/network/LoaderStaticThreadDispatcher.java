/*
 * Deduplicates loads by URI across all instances. A static map records which URIs have a load in
 * flight, and a second enqueue for a URI already in the map is dropped without its callback ever
 * being called. Each accepted load gets its own Loader, backed by this instance's cached thread
 * pool, whose threads are named after the request type. A wrapping callback removes the URI from
 * the map before forwarding the result, so the same URI can be loaded again afterwards.
 */
package com.belbelix.sdk.network;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
public class LoaderStaticThreadDispatcher {

    @NonNull
    private static final Map<String, Loader> REQUESTS = new ConcurrentHashMap<String, Loader>();

    @NonNull
    private final ExecutorService executorService;

    public LoaderStaticThreadDispatcher(@NonNull String requestType) {
        // A cached pool creates threads on demand and reuses idle ones, so concurrent loads each
        // get a thread.
        this.executorService = Executors.newCachedThreadPool(new NamedThreadFactory(requestType));
    }

    public void enqueue(@NonNull String uri, @NonNull Loader.Loadable loadable, @NonNull Loader.Callback callback) {
        // The class lock makes the check-then-put atomic across instances; if two threads enqueue
        // the same URI at once, only one creates a Loader.
        synchronized (LoaderStaticThreadDispatcher.class) {
            // An empty URI is ignored just like a duplicate, and its callback is never invoked.
            if (!TextUtils.isEmpty(uri) && !REQUESTS.containsKey(uri)) {
                Loader loader = new Loader(executorService);
                // The entry is added before the load starts, so even a callback that fires
                // immediately finds an entry to remove.
                REQUESTS.put(uri, loader);
                loader.startLoading(loadable, new RequestRemovingCallback(uri, callback));
            }
        }
    }

    private static class RequestRemovingCallback implements Loader.Callback {

        @NonNull
        private final String url;

        @NonNull
        private final Loader.Callback callback;

        private RequestRemovingCallback(@NonNull String url, @NonNull Loader.Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            // The entry is removed before forwarding, so the callback may enqueue the same URI
            // again, for example to retry.
            REQUESTS.remove(url);
            callback.onLoadCanceled(loadable);
        }

        @Override
        public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            REQUESTS.remove(url);
            callback.onLoadCompleted(loadable);
        }

        @Override
        public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException exception) {
            REQUESTS.remove(url);
            callback.onLoadError(loadable, exception);
        }

    }

    private static class NamedThreadFactory implements ThreadFactory {

        @NonNull
        private final String prefix;

        @NonNull
        private final AtomicInteger threadCounter = new AtomicInteger(0);

        private NamedThreadFactory(@NonNull String prefix) {
            this.prefix = prefix;
        }

        @Override
        public Thread newThread(@NonNull Runnable r) {
            // With prefix "img", threads are named "img_0", "img_1" and so on; the counter belongs
            // to one factory, and so to one dispatcher.
            return new Thread(r, prefix + "_" + threadCounter.getAndIncrement());
        }

    }

}
