/*
 * Adapter that serves a native ad whose NativeAdData already arrived in a ShowAdCommand. loadAd
 * prefetches the required resources through NativeAdResourceLoader while timing the CDN phase. On
 * success it swaps adData for a rebuilt copy and reports onBannerLoaded; otherwise it reports
 * onFailedToLoad. Once views are registered, clicks report click and impression URLs and open the
 * destination, and impressions are reported when the tracker calls recordImpression. invalidateAd
 * sets a terminal flag that makes the load, click and impression paths return early.
 */
package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.internal.listeners.OpenUrlClickListener;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.mediation.Latent;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.mediation.ViewImpressionTracker;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.AdChoice;
import com.belbelix.sdk.nativeassets.model.AdData;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.network.parsers.Callbacks;

import java.io.IOException;
import java.util.Collection;

/**
 * {@link NativeAssetsShowAdapter} is initialized by a {@link NativeAdData} and exposes the {@link NativeAssetsAd}'s functionality
 */
class NativeAssetsShowAdapter implements View.OnClickListener, Latent,
        ViewImpressionTracker.Listener, NativeAssetsMediationAdapter, NativeAdResourceLoader.Listener {

    /**
     * Used to open the destination URL on click.
     */
    @NonNull
    private final Context context;

    @NonNull
    private final NativeAssetsMediationListener listener;

    @NonNull
    private final Callbacks callbacks;

    @NonNull
    private final NativeAdResourceLoader.ResourceRequirements options;

    @NonNull
    private final NativeAdResourceLoader resourceLoader;

    @NonNull
    private final VisibilityChecker visibilityChecker;

    @NonNull
    private final AdUnitStorage adUnitStorage;

    /**
     * The creative to do the proper tracking
     */
    @NonNull
    private NativeAdData adData;


    /**
     * Set by startImpressionTracking and cleared by stopImpressionTracking, which invalidateAd
     * also calls.
     */
    @Nullable
    private ViewImpressionTracker impressionTracker;

    /**
     * Started in loadAd and stopped in whichever loader callback arrives. getLatency builds from
     * its state at the time of the call.
     */
    @NonNull
    private final Latency.Builder latencyBuilder;

    /**
     * Indicates if was invalidated and appears in a terminal state.
     */
    private boolean invalidated;

    NativeAssetsShowAdapter(@NonNull final Context context,
                            @NonNull final NativeAdData adData,
                            @NonNull final Callbacks callbacks,
                            @NonNull final AdUnitStorage adUnitStorage,
                            @NonNull final NativeAdResourceLoader.ResourceRequirements options,
                            @NonNull final NativeAssetsMediationListener listener) {
        // The production path creates a new resource loader, latency builder and standalone
        // visibility checker. The second constructor lets tests inject them.
        this(context, adData, callbacks, options, new NativeAdResourceLoader(context),
                new Latency.Builder(), new StandaloneVisibilityChecker(), adUnitStorage, listener);
    }

    @VisibleForTesting
    NativeAssetsShowAdapter(@NonNull final Context context,
                            @NonNull final NativeAdData adData,
                            @NonNull final Callbacks callbacks,
                            @NonNull final NativeAdResourceLoader.ResourceRequirements options,
                            @NonNull final NativeAdResourceLoader nativeAdResourceLoader,
                            @NonNull final Latency.Builder latencyBuilder,
                            @NonNull final VisibilityChecker visibilityChecker,
                            @NonNull final AdUnitStorage adUnitStorage,
                            @NonNull final NativeAssetsMediationListener listener) {
        this.context = context;
        this.adData = adData;
        this.options = options;
        this.resourceLoader = nativeAdResourceLoader;
        this.latencyBuilder = latencyBuilder;
        this.visibilityChecker = visibilityChecker;
        this.adUnitStorage = adUnitStorage;
        this.callbacks = callbacks;
        this.listener = listener;
    }

    @Override
    public void stopImpressionTracking() {
        if (impressionTracker != null) {
            impressionTracker.destroy();
            impressionTracker = null;
        }
    }


    @Override
    public void startImpressionTracking(@NonNull View view) {
        // The tracker reads its impression options from the ad unit's storage and reports back
        // through recordImpression on this adapter.
        impressionTracker = ViewImpressionTracker.from(view,
                this,
                adUnitStorage.getImpressionOptions(),
                visibilityChecker
        );
    }

    @Override
    public void setClickListeners(@NonNull Collection<View> views) {

        for (View view : views) {
            view.setOnClickListener(this);
        }
    }

    public void notifyImpression() {
        if (invalidated) {
            return;
        }
        listener.onBannerShow(callbacks.impressionUrls);
    }

    @Override
    public void setAdChoiceClickListener(@NonNull final View adChoicesView) {
        // Without AdChoices data, the view gets no listener and keeps any listener it already had.
        final AdChoice adChoice = adData.getAdChoice();
        if (adChoice != null) {
            adChoicesView.setOnClickListener(new OpenUrlClickListener(adChoice.getClickUrl()));
        }
    }

    public void notifyClick() {
        if (invalidated) {
            return;
        }
        // The listener is told about the click before the destination opens, and it receives both
        // the click and the impression URL lists.
        listener.onBannerClicked(callbacks.clickUrls, callbacks.impressionUrls);
        adData.openDestinationUrl(context);
    }

    @Override
    @Nullable
    public NativeAssets getNativeAssets() {
        // Returns the data from the command until a successful load replaces it with the rebuilt
        // copy made in onAllResourceLoaded.
        return adData;
    }

    // MediationAdapter

    @Override
    @Nullable
    public Latency getLatency() {
        return latencyBuilder.build();
    }

    @Override
    public void interruptLoadAd() {
        if (invalidated) {
            return;
        }
        // Invalidating first turns any later loader callback into a no-op. The single failure
        // reported here is then not followed by a second result.
        invalidateAd();
        listener.onFailedToLoad(AdapterStatus.ERROR);
    }

    @Override
    public void invalidateAd() {
        // The flag is set before the tracker and loader are released, so callbacks that arrive
        // afterwards are ignored.
        invalidated = true;
        stopImpressionTracking();
        resourceLoader.release();
    }

    @Override
    public void loadAd() {
        if (invalidated) {
            return;
        }
        listener.onStartLoad();
        latencyBuilder.startCdnMeasure();
        // The loader is given a new AdData built from the inner ad data. It reports back through
        // onAllResourceLoaded or onFailedToLoad on this object.
        resourceLoader.load(new AdData.Builder(adData.adData).build(), options, this);
    }

    // Latent

    @Override
    public void onActivityDestroyed() {
        // Destroying the host activity invalidates the ad; pausing and resuming have no effect.
        invalidateAd();
    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityResumed() {

    }

    //View.OnClickListener

    @Override
    public void onClick(@NonNull View v) {
        notifyClick();
    }

    // NativeAdResourceLoader.Listener

    @Override
    public void onAllResourceLoaded(@NonNull AdData adData) {
        if (invalidated) {
            return;
        }
        latencyBuilder.stopCdnMeasure();
        // Rebuilds the ad data around the core data from the loader. A null build result is
        // reported the same way as a resource failure.
        final NativeAdData nad = this.adData.newBuilder().setAdData(adData.coreAdData).build();
        if (nad == null) {
            Logger.error("[Belbelix] fail to load resources");
            listener.onFailedToLoad(AdapterStatus.ERROR);
        } else {
            this.adData = nad;
            listener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (invalidated) {
            return;
        }
        // The latency measure is also stopped on failure, so the recorded CDN time covers failed
        // loads as well.
        latencyBuilder.stopCdnMeasure();
        Logger.error("[Belbelix] fail to load resources");
        listener.onFailedToLoad(AdapterStatus.ERROR);
    }

    // ViewImpressionTracker.Listener

    @Override
    public void recordImpression(@NonNull View trackedView) {
        notifyImpression();
    }
}
