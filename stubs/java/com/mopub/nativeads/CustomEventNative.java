package com.mopub.nativeads;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for MoPub's native custom event (MoPub is not served): an ad network's adapter, which
 * MoPubNative creates by the class name the ad server's answer gives and runs with the answer's
 * server extras.
 */
public abstract class CustomEventNative {

    public interface CustomEventNativeListener {
        void onNativeAdLoaded(BaseNativeAd nativeAd);

        void onNativeAdFailed(NativeErrorCode errorCode);
    }

    protected abstract void loadNativeAd(Context context, CustomEventNativeListener customEventNativeListener,
                                         Map<String, Object> localExtras, Map<String, String> serverExtras);
}
