package com.belbelix.sdk.nativeassets.listeners;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

/**
 * Native Ad callback
 */
@Keep
public interface NativeAssetsAdCallback {

    /**
     * Native Ad is loaded and ready to consume
     *
     * @param nativeAd the Native Ad instance
     * @param nativeAssets model object containing all available ad assets
     */
    void onAdLoaded(@NonNull NativeAssetsAd nativeAd, @NonNull NativeAssets nativeAssets);

    /**
     * Native Ad was failed to load
     *
     * @param nativeAd the Native Ad instance
     * @param status the failure reason
     */
    void onAdFailed(@NonNull NativeAssetsAd nativeAd, @NonNull ResponseStatus status);

    /**
     * Native Ad was opened
     *
     * @param nativeAd the NativeAd instance
     */
    void onAdOpened(@NonNull NativeAssetsAd nativeAd);

    /**
     * Native Ad was clicked
     *
     * @param nativeAd the NativeAd instance
     */
    void onAdClicked(@NonNull NativeAssetsAd nativeAd);
}
