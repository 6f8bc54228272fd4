/*
 * Parses a VAST XML string on a worker thread into a VastModel, letting pickers choose the media,
 * icon and companion ad. After VastModel.Processor.prepare builds the model, cacheUrlFor asks
 * MediaStorage for a local copy of the chosen media, but only while that media is marked
 * IS_LOADING. When a local path comes back, the result is the model rebuilt with a LOADED cache
 * status carrying that path. Otherwise the prepared model becomes the result as is.
 */
package com.belbelix.sdk.nativeassets.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;

    @NonNull
    private final MediaStorage mediaStorage;

    /**
     * Written on the worker thread in load() and read through getResult() elsewhere, hence
     * volatile.
     */
    @Nullable
    private volatile VastModel result;

    @NonNull
    private final String vastXml;

    private volatile boolean canceled;

    public VastLoadable(@NonNull final Context context,
                        @NonNull final MediaStorage mediaStorage,
                        @NonNull final String vasTag) {

        super();

        this.context = context;
        this.mediaStorage = mediaStorage;
        this.vastXml = vasTag;
    }

    @Nullable
    private String cacheUrlFor(@Nullable final VastModel model) {
        if (model != null && model.mediaModel != null) {
            // Media in any other cache state keeps its status; only still-loading media is looked
            // up in storage.
            if (model.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
                // Returns null when no file for this URL is on disk, which keeps the prepared
                // model unchanged.
                return mediaStorage.getCacheUrl(model.mediaModel.mediaUrl);
            }
        }

        return null;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Nullable
    public VastModel getResult() {
        return result;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        final Vast vast = Vast.process(vastXml);
        // A null parse result fails the load with IOException.
        if (vast == null) {
            throw new IOException("Failed to decode stream.");
        }

        final VastModel original = VastModel.Processor.prepare(
                vast,
                new MediaPicker(context),
                new IconPicker(),
                new CompanionAdPicker(context)
        );

        final String cacheUrl = cacheUrlFor(original);
        // cacheUrl is captured by the anonymous setter below.
        if (cacheUrl != null) {
            // The model is rebuilt through the setter callback so that the media's cache status
            // becomes LOADED with the local file path from cacheUrlFor.
            result = original.newBuilder()
                    .setVastMediaModel(
                            new VastModel.Setter<VastMediaModel.Builder>() {
                                @NonNull
                                @Override
                                public VastMediaModel.Builder set(@NonNull final VastMediaModel.Builder builder) {
                                    return applyCacheStatus(builder);
                                }

                                @NonNull
                                private VastMediaModel.Builder applyCacheStatus(@NonNull final VastMediaModel.Builder builder) {
                                    return builder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                                }
                            }
                    )
                    .build();
        } else {
            result = original;
        }
    }
}
