/*
 * Parses a native ad's VAST XML on a background dispatcher and hands back a rebuilt AdData that
 * carries the parsed VastModel. load first checks that the ad has non-empty VAST XML. It then
 * wraps the XML in a VastLoadable with this instance's MediaStorage and enqueues it. VastCallback
 * maps cancellation, an I/O error or a null result to VastLoadListener.onError, and a parsed model
 * to onSuccess. cancel only forwards to the dispatcher's cancel.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.network.VastLoadable;
import com.belbelix.sdk.nativeassets.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {

    @NonNull
    private final Context context;

    @NonNull
    private final MediaStorage mediaStorage;

    @NonNull
    private final LoaderSingleThreadDispatcher loader;

    public NativeAdVastLoader(@NonNull Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        this.mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void cancel() {
        loader.cancel();
    }

    public void load(@NonNull final AdData adData, @NonNull final VastLoadListener listener) {
        String vastXml = adData.vastTag != null ? adData.vastTag.xml : null;
        // Example: an ad with no vastTag yields a null vastXml, and an empty string fails isEmpty.
        // In both cases the listener gets an error at once and nothing is enqueued.
        if (vastXml == null || TextUtils.isEmpty(vastXml)) {
            listener.onError(new IOException("coreAdData doesn't contains VAST xml"));
            return;
        }

        VastLoadable vastLoadable = new VastLoadable(context, mediaStorage, vastXml);

        loader.enqueue(vastLoadable, new VastCallback() {
            @Override
            void onVastLoaded(@NonNull final VastModel vast) {
                // The listener receives the newly built AdData, not the adData argument. Its vast
                // tag is rewritten by a Setter that receives the tag builder and stores the parsed
                // VastModel in it.
                final AdData data = adData.newBuilder()
                        .setVastTag(new NativeAdData.Setter<AdData.VastTag.Builder>() {
                            @Override
                            public AdData.VastTag.Builder set(@NonNull AdData.VastTag.Builder builder) {
                                return applyVast(builder);
                            }

                            private AdData.VastTag.Builder applyVast(@NonNull AdData.VastTag.Builder builder) {
                                return builder.setVast(vast);
                            }
                        })
                        .build();
                listener.onSuccess(data);
            }

            @Override
            void onFailed(@NonNull IOException error) {
                listener.onError(error);
            }
        });
    }

    @Keep
    private static abstract class VastCallback implements Loader.Callback {

        abstract void onVastLoaded(@NonNull VastModel vast);

        abstract void onFailed(@NonNull IOException error);

        @Override
        public final void onLoadCanceled(@NonNull Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadCompleted(@NonNull Loader.Loadable loadable) {
            // The cast relies on this callback being enqueued only with a VastLoadable, as load
            // does.
            VastLoadable vastLoadable = (VastLoadable) loadable;

            VastModel result = vastLoadable.getResult();
            if (result == null) {
                onFailed(new IOException("Vast is null"));
            } else {
                onVastLoaded(result);
            }
        }

        @Override
        public final void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException error) {
            onFailed(error);
        }
    }

    /**
     * Receives the result of load: either the rebuilt AdData or the IOException that stopped it.
     */
    public interface VastLoadListener {

        void onSuccess(@NonNull AdData adData);

        void onError(@NonNull IOException error);
    }
}
