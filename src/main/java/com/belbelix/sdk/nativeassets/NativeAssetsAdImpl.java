/*
 * Native-ad implementation built on BaseAd, from which the adapter and adState fields are
 * inherited. When BaseAd needs an adapter, buildMediationAdapter wraps the mediation command in a
 * new AdapterListener, and the command selects the NativeAssetsAdapterFactory build overload to
 * run. BaseAd then reports progress through the notifyOnAd* hooks, and these forward to the single
 * callback set by setCallback. The view registration methods forward to the current adapter; when
 * there is no adapter they only log the current state.
 */
package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.BaseAd;
import com.belbelix.sdk.base.BaseMediationAdapterListener;
import com.belbelix.sdk.base.MediationCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

import java.util.Collection;
import java.util.Collections;

/**
 * This class exposes the implementation of {@link NativeAssetsAd}
 */

public class NativeAssetsAdImpl extends BaseAd<NativeAssetsMediationAdapter> implements NativeAssetsAd {

    /**
     * Fixed for the lifetime of this ad. Its prefetch options go to every adapter factory, and the
     * pool compares the whole config before it reuses this ad.
     */
    @NonNull
    private final NativeAssetsConfig config;

    /**
     * Each notify hook checks this first, so while it is null all events are dropped.
     */
    @Nullable
    private NativeAssetsAdCallback callback;

    NativeAssetsAdImpl(@NonNull final Context context,
                       @NonNull final String adUnitId,
                       @NonNull final NativeAssetsConfig config,
                       @NonNull final AdUnitStorage adUnitStorage) {
        // Native ads use the interstitial banner size with no client adapters, as the server
        // adapter's GetAdCall does.
        super(context, adUnitId, AdType.NATIVE,
                BannerSize.BANNER_SIZE_INTERSTITIAL, Collections.<String>emptySet(),
                adUnitStorage);

        this.config = config;
    }

    @NonNull
    @UiThread
    protected NativeAssetsMediationAdapter createAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException {
        // A new listener is made for each command, so every adapter gets a listener tied to the
        // command that produced it.
        final AdapterListener listener = new AdapterListener(command);
        final NativeAssetsAdapterFactory factory =
                new NativeAssetsAdapterFactory(context, adUnitId, this.config.prefetchOptions, adUnitStorage, listener);

        // The factory only produces NativeAssetsMediationAdapter instances.
        return command.buildMediationAdapter(factory);
    }

    @Override
    @NonNull
    @UiThread
    protected NativeAssetsMediationAdapter buildMediationAdapter(@NonNull MediationCommand command)
            throws InvalidConfigurationException {
        return createAdapter(command);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    @Nullable
    public NativeAssetsAdCallback getCallback() {
        return callback;
    }

    @Override
    @NonNull
    public NativeAssetsConfig getConfig() {
        return config;
    }

    @Override
    protected void notifyOnAdClicked() {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    /**
     * Closing is not reported to the callback.
     */
    @Override
    protected void notifyOnAdClosed() {
    }

    @Override
    protected void notifyOnAdFailed(@NonNull ResponseStatus status) {
        if (callback != null) {
            callback.onAdFailed(this, status);
        }
    }

    @Override
    protected void notifyOnAdLoaded() {
        if (callback != null) {
            // The load counts as successful only when the adapter exposes assets. A missing
            // adapter or null assets turns the load event into onAdFailed with
            // ResponseStatus.ERROR. With no callback set, the assets are not read and nothing is
            // logged.
            NativeAssets nativeAssets = null;
            if (adapter != null) {
                nativeAssets = adapter.getNativeAssets();
            }
            if (nativeAssets == null) {
                Logger.error("Failed to load ");
                callback.onAdFailed(this, ResponseStatus.ERROR);
            } else {
                callback.onAdLoaded(this, nativeAssets);
            }
        }
    }

    @Override
    protected void notifyOnAdOpened() {
        if (callback != null) {
            callback.onAdOpened(this);
        }
    }

    @Override
    public void registerAdChoiceViewForClick(final @NonNull View adChoiceView) {
        // If no adapter exists yet, the registration is dropped and only an error with the current
        // state is logged. It is not queued and is not applied once an adapter appears, so callers
        // must register after the ad has loaded.
        if (adapter != null) {
            adapter.setAdChoiceClickListener(adChoiceView);
        } else {
            Logger.error("Can't registerAdChoiceViewForClick(). Cause it's not ready. State is "
                    + adState);
        }
    }

    @Override
    public void registerViewForImpression(final @NonNull View view) {
        if (adapter != null) {
            adapter.startImpressionTracking(view);
        } else {
            Logger.error("Can't registerViewForImpression(). Cause it's not ready. State is "
                    + adState);
        }
    }

    @Override
    public void registerViewsForClick(final @NonNull Collection<View> views) {
        if (adapter != null) {
            adapter.setClickListeners(views);
        } else {
            Logger.error("Can't registerViewsForClick(). Cause it's not ready. State is "
                    + adState);
        }
    }

    @RequiresPermission("android.permission.INTERNET")
    @UiThread
    @Override
    public void reloadAd() {
        // Runs the normal BaseAd load path. The pool calls this for both newly created and reused
        // ads.
        loadAd();
    }

    @Override
    public void setCallback(@Nullable NativeAssetsAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterViews() {
        if (adapter != null) {
            // Impression tracking is stopped on the adapter that exists now. A tracker started on
            // an earlier adapter is not reached from here.
            adapter.stopImpressionTracking();
        } else {
            Logger.error("Can't unregisterViews(). Cause it's not ready. State is " + adState);
        }
    }

    /**
     * Declared as an inner class so the superclass constructor receives the enclosing ad. It
     * implements NativeAssetsMediationListener so that factories and adapters accept it, and it
     * adds no behaviour of its own.
     */
    @VisibleForTesting
    final class AdapterListener
            extends BaseMediationAdapterListener<NativeAssetsMediationAdapter, NativeAssetsAdImpl>
            implements NativeAssetsMediationListener {

        private AdapterListener(final @NonNull MediationCommand command) {
            super(NativeAssetsAdImpl.this, command);
        }
    }
}
