package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

import java.util.Collection;

/**
 * {@link NativeAssetsAd} is the central class and the entry-point for the Native Ads part of the
 * SDK. Via this class, an ad can be requested, loaded, and displayed.
 */
public interface NativeAssetsAd extends Ad {

    /**
     * Destroys the ad and clears any internal references.
     */
    void destroy();

    /**
     * Returns the callback as set by {@link #setCallback(NativeAssetsAdCallback)}
     *
     * @return the callback as set by {@link #setCallback(NativeAssetsAdCallback)}, or null if not
     * set
     */
    @Nullable
    NativeAssetsAdCallback getCallback();

    /**
     * Returns the configuration for this Ad.
     *
     * @return the configuration instance for this Ad.
     */
    @NonNull
    NativeAssetsConfig getConfig();

    /**
     * Registers an AdChoices {@link View} for click listening.
     *
     * @param adChoiceView the AdChoices {@link View}
     */
    void registerAdChoiceViewForClick(@NonNull View adChoiceView);

    /**
     * Registers a view for impression tracking.
     * <br/>
     * {@link #unregisterViews()} must be called to stop impression tracking.
     *
     * @param view the view to use for impression tracking
     */
    void registerViewForImpression(@NonNull View view);

    /**
     * Registers {@code views} for click listening.
     * The AdChoices view, if present, must be registered separately with
     * {@link #registerAdChoiceViewForClick(View)}.
     *
     * @param views the views to listen for clicks on
     */
    void registerViewsForClick(@NonNull Collection<View> views);

    /**
     * Sets a callback to listen for ad events. Only a single callback can be registered at any
     * time, as calling this again will replace any already registered callback.
     *
     * @param callback the callback to be set.
     */
    void setCallback(@Nullable NativeAssetsAdCallback callback);

    /**
     * Stops the impression tracking started with {@link #registerViewForImpression(View)}
     */
    void unregisterViews();
}
