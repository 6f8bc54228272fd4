package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.validators.AdSourceValidator;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

/**
 * This class serves as a factory for creating and loading {@link NativeAssetsAd} instances.
 */
public class NativeAssetsAdPool {

    /**
     * Static, so one source is shared by every caller while this class is loaded.
     */
    @NonNull
    private static final NativeAssetsAdSource pool = new NativeAssetsAdSource();

    /**
     * Not instantiable; this class only offers static factory methods.
     */
    private NativeAssetsAdPool() {

    }

    /**
     * Creates and loads a {@link NativeAssetsAd} instance, with default options.
     *
     * @param context  context used to load and instantiate an ad
     * @param adUnitId the ID of the ad unit to load
     */
    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull final Context context,
                                      @NonNull final String adUnitId) {
        // Uses the default config and no callback. The empty adUnitId check happens in the
        // four-argument overload.
        return load(context, adUnitId, null, null);
    }

    /**
     * Creates and loads a {@link NativeAssetsAd} instance with configuration.
     *
     * @param context       context used to load and instantiate an ad
     * @param adUnitId      the ID of the ad unit to load
     * @param configBuilder to configure a {@link NativeAssetsAd}, or null for defaults.
     */
    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull final Context context,
                                      @NonNull final String adUnitId,
                                      @Nullable final NativeAssetsConfig.Builder configBuilder) {
        return load(context, adUnitId, configBuilder, null);
    }

    /**
     * Creates and loads a {@link NativeAssetsAd} instance with configuration and a callback.
     *
     * @param context       context used to load and instantiate an ad
     * @param adUnitId      the ID of the ad unit to load
     * @param configBuilder to configure a {@link NativeAssetsAd}, or null for defaults.
     * @param callback      to receive events, or null
     * @throws IllegalArgumentException if {@code adUnitId} is empty
     */
    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull final Context context,
                                      @NonNull final String adUnitId,
                                      @Nullable final NativeAssetsConfig.Builder configBuilder,
                                      @Nullable final NativeAssetsAdCallback callback) {

        // TextUtils.isEmpty rejects both null and "", before any storage lookup or ad creation.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        final NativeAssetsConfig config;
        // A null builder maps to the shared DEFAULT config, which prefetches nothing and carries
        // no mediation info.
        if (configBuilder == null) {
            config = NativeAssetsConfig.DEFAULT;
        } else {
            config = configBuilder.build();
        }

        // Storage is looked up per ad unit ID for the NATIVE type.
        final AdUnitStorage storage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);

        // The pooled ad is reused only for the same context object and an equal config; otherwise
        // it is destroyed and evicted, and a new ad is created below.
        PooledNativeAssetsAd ad = (PooledNativeAssetsAd) pool.get(adUnitId, new AdSourceValidator<NativeAssetsAd>() {
            @Override
            public <T1 extends NativeAssetsAd> boolean isValid(@NonNull T1 pooledAd) {
                return pooledAd.getContext() == context && pooledAd.getConfig().equals(config);
            }
        });
        if (ad == null) {
            ad = new PooledNativeAssetsAd(new NativeAssetsAdImpl(context, adUnitId, config, storage), pool);
            pool.addAd(ad);
        }
        // The callback is set before reloadAd so that events from the first load are delivered to
        // it.
        ad.setCallback(callback);
        ad.reloadAd();
        // Returned at once; the load may still be running, so callers should wait for the callback
        // or check isReady().
        return ad;
    }

    /**
     * Creates and loads a {@link NativeAssetsAd} instance with a callback.
     *
     * @param context  context used to load and instantiate an ad
     * @param adUnitId the ID of the ad unit to load
     * @param callback to receive events, or null
     */
    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull final Context context,
                                      @NonNull final String adUnitId,
                                      @Nullable final NativeAssetsAdCallback callback) {
        return load(context, adUnitId, null, callback);
    }
}
