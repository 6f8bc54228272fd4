/*
 * Caches a native ad's VAST media file in the background and reports the outcome as a broadcast
 * through VastMediaLoadingEventSubscriber. load wraps the model's media URL in a
 * MediaStorageLoadable backed by this instance's MediaStorage and enqueues it on the dispatcher.
 * An anonymous MediaStorageCallback then turns the loader's three outcomes into either a loaded
 * event or an error event, each tagged with the original media URL.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.network.MediaStorageLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {

    @NonNull
    private final Context context;

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final LoaderStaticThreadDispatcher mediaLoader;

    public NativeAdVastCacheLoader(@NonNull Context context) {
        this.context = context;
        // The thread name passed here is the only configuration the dispatcher gets; every load
        // from this instance goes through it.
        this.mediaLoader = new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache");
        // Cached media is stored with the native ad type's time-to-live, the same value
        // NativeAdVastLoader uses for its storage.
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(@NonNull final VastMediaModel model) {
        MediaStorageLoadable loadable = new MediaStorageLoadable(mediaStorage, model.mediaUrl);
        // The source media URL is both the enqueue key and the input of the loadable.
        mediaLoader.enqueue(model.mediaUrl, loadable, new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(@NonNull String mediaUrl) {
                // The event carries two URLs: the model's source URL, so subscribers can match the
                // request, and the URL the storage produced for the cached copy.
                VastMediaLoadingEventSubscriber.sendLoaded(context, model.mediaUrl, mediaUrl);
            }

            @Override
            protected void onFailed(@NonNull String errorMessage) {
                VastMediaLoadingEventSubscriber.sendError(context, model.mediaUrl, errorMessage);
            }
        });
    }

    @Keep
    static abstract class MediaStorageCallback implements Loader.Callback {

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast holds only while this callback is enqueued together with a
            // MediaStorageLoadable, as load does.
            MediaStorageLoadable mediaLoadable = (MediaStorageLoadable) loadable;

            String mediaUrl = mediaLoadable.getResult();
            // A completed load that produced no URL is reported as a failure, not as success.
            if (mediaUrl == null) {
                onFailed("Vast media url is null");
            } else {
                onMediaLoaded(mediaUrl);
            }
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
            onFailed(error.getMessage());
        }

        protected abstract void onFailed(@NonNull String errorMessage);

        protected abstract void onMediaLoaded(@NonNull String mediaUrl);
    }
}
