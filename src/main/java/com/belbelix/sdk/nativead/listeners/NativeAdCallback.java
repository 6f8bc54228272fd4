package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativead.NativeAd;

/**
 * Native Ad callback
 */
@Keep
public interface NativeAdCallback {

    /**
     * Native Ad is loaded and ready to render
     */
    void onAdLoaded(@NonNull NativeAd nativeAd);

    /**
     * Native Ad was failed to load
     */
    void onAdFailed(@NonNull NativeAd nativeAd, @NonNull ResponseStatus status);

    /**
     * Native Ad was shown
     */
    void onAdOpened(@NonNull NativeAd nativeAd);

    /**
     * Native Ad was closed
     */
    void onAdClosed(@NonNull NativeAd nativeAd);

    /**
     * Native Ad was clicked
     */
    void onAdClicked(@NonNull NativeAd nativeAd);

    /**
     * The video of the Native Ad played to its end
     */
    void onAdCompleted(@NonNull NativeAd nativeAd);
}
