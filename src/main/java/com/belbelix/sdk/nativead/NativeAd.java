package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

/**
 * A native ad: loaded through {@link NativeAdPool}, rendered into a {@link NativeAdView}.
 */
public interface NativeAd extends Ad {

    /**
     * Sets the callback for ad events, replacing any earlier one.
     */
    void setCallback(@Nullable NativeAdCallback callback);

    @Nullable
    NativeAdCallback getCallback();

    @Nullable
    NativeAdView.Attributes getAdViewAttributes();

    @Nullable
    NativeAdView.Builder getAdViewBuilder();

    /**
     * Destroys the ad and clears any internal references.
     */
    void destroy();

    /**
     * Creates a view with the ad's {@link NativeAdView.Builder} and renders the ad into it.
     *
     * @return the view, or null when the ad has no builder
     */
    @Nullable
    @UiThread
    NativeAdView renderAdView();

    /**
     * Renders the ad into the given view.
     */
    @UiThread
    void renderAdView(@NonNull NativeAdView nativeAdView);
}
