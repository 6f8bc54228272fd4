/*
 * Adapts a server-driven ad command to the native-assets adapter interface. A show command that
 * carries native data becomes a NativeAssetsShowAdapter, built from the command's data and
 * callbacks plus the stored requirements and ad unit storage. The native calls are forwarded to
 * the inherited inner adapter when one exists. Until then they do nothing, and getNativeAssets
 * returns null.
 */
package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belbelix.sdk.adapters.ServerAdMediationAdapter;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.network.GetAdLoadable;

import java.util.Collection;

/**
 * Native-assets adapter driven by a server ad command. Native calls are forwarded to the inner
 * adapter that the base class builds through initBelbelixAdapter.
 */
class NativeAssetsServerAdapter extends ServerAdMediationAdapter
        implements NativeAssetsMediationAdapter {

    /**
     * The native resources the show adapter must load before the ad counts as ready. It is passed
     * through unchanged.
     */
    @NonNull
    private final NativeAdResourceLoader.ResourceRequirements requirements;
    @NonNull
    private final AdUnitStorage adUnitStorage;

    /**
     * Context, command, loadable and listener go to the base class. Only requirements and
     * adUnitStorage are kept here, for createNativeAdapter to use later.
     */
    NativeAssetsServerAdapter(@NonNull final Context context,
                                  @NonNull final GetServerAdCommand getServerAdCommand,
                                  @NonNull final NativeAdResourceLoader.ResourceRequirements requirements,
                                  @NonNull final GetAdLoadable getAdLoadable,
                                  @NonNull final AdUnitStorage adUnitStorage,
                                  @NonNull final NativeAssetsMediationListener mediationListener) {
        super(context, getServerAdCommand, getAdLoadable, mediationListener);
        this.requirements = requirements;
        this.adUnitStorage = adUnitStorage;
    }

    /**
     * Builds the show adapter from the command's native data and callbacks. A command without
     * native data throws InvalidConfigurationException, so no adapter is built.
     */
    @NonNull
    protected NativeAssetsMediationAdapter createNativeAdapter(@NonNull final ShowAdCommand showAdCommand)
            throws InvalidConfigurationException {
        if (showAdCommand.getNativeData() != null) {
            return new NativeAssetsShowAdapter(
                    context,
                    showAdCommand.getNativeData(),
                    showAdCommand.getCallbacks(),
                    adUnitStorage,
                    requirements,
                    (NativeAssetsMediationListener) mediationListener
            );
        }
        throw new InvalidConfigurationException("ShowAdCommand has not nativeAdData");
    }

    /**
     * Each native method forwards to the inner adapter only when it is non-null. The cast expects
     * that adapter to be a NativeAssetsMediationAdapter, which createNativeAdapter always returns.
     */
    @Override
    public void stopImpressionTracking() {
        if (adapter != null) {
            ((NativeAssetsMediationAdapter) adapter).stopImpressionTracking();
        }
    }

    @Override
    public void startImpressionTracking(@NonNull final View adView) {
        if (adapter != null) {
            ((NativeAssetsMediationAdapter) adapter).startImpressionTracking(adView);
        }
    }

    @Override
    public void setClickListeners(@NonNull final Collection<View> views) {
        if (adapter != null) {
            ((NativeAssetsMediationAdapter) adapter).setClickListeners(views);
        }
    }

    @Override
    public void setAdChoiceClickListener(@NonNull final View adChoiceIcon) {
        if (adapter != null) {
            ((NativeAssetsMediationAdapter) adapter).setAdChoiceClickListener(adChoiceIcon);
        }
    }

    @Nullable
    @Override
    public NativeAssets getNativeAssets() {
        // Null while there is no inner adapter, and also whenever the inner adapter itself reports
        // no assets.
        return adapter != null ? ((NativeAssetsMediationAdapter) adapter).getNativeAssets() : null;
    }

    /**
     * Supplies the inner adapter for a show command through createNativeAdapter, so the
     * configuration error for missing native data comes from one place.
     */
    @NonNull
    @Override
    protected MediationAdapter initBelbelixAdapter(@NonNull final ShowAdCommand showAdCommand)
            throws InvalidConfigurationException {
        return createNativeAdapter(showAdCommand);
    }
}
