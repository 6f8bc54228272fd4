package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

import java.util.Collection;

/**
 * Operations NativeAssetsAdImpl reaches by casting its adapter. Every adapter
 * NativeAssetsAdapterFactory returns implements this interface.
 */
interface NativeAssetsMediationAdapter extends MediationAdapter {

    /**
     * Stop tracking {@link View} impression
     */
    void stopImpressionTracking();

    /**
     * Start tracking the impression of {@code view}
     */
    void startImpressionTracking(@NonNull View view);

    /**
     * Register {@code views} for click listening
     */
    void setClickListeners(@NonNull Collection<View> views);

    /**
     * Register {@code view} for AdChoice click listening
     */
    void setAdChoiceClickListener(@NonNull View view);

    /**
     * Get {@link NativeAssets}
     */
    @Nullable
    NativeAssets getNativeAssets();

}
