/*
 * Holds the cookie for the pending interstitial and the NativeAd delivered for it. Both are
 * volatile fields, so a value written by a callback on one thread is seen by readers on another.
 * onNativeLoad stores the ad and clearNativeAd destroys and drops it.
 */
package com.gartabex.android.ads;

import com.gartabex.util.Logger;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

/**
 * Holds the one native interstitial ad: the cookie it was asked for and the ad once loaded, until
 * it is cleared.
 */
public class MoPubInterstitialAdListener implements MoPubNative.MoPubNativeNetworkListener {
    private static final String TAG = MoPubInterstitialAdListener.class.getSimpleName();

    private volatile AdCookie adCookie;
    private volatile NativeAd nativeAd;

    public void setAdCookie(AdCookie adCookie) {
        this.adCookie = adCookie;
    }

    public AdCookie getAdCookie() {
        return adCookie;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public boolean isNativeAdAvailable() {
        return nativeAd != null;
    }

    public void clearNativeAd() {
        // The field is read and nulled before destroy, so isNativeAdAvailable already returns
        // false while the ad is destroyed.
        NativeAd ad = nativeAd;
        nativeAd = null;
        if (ad != null) {
            ad.destroy();
        }
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        Logger.debug(TAG, "onNativeLoad()");
        this.nativeAd = nativeAd;
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        // A failure leaves any ad already stored in place.
        Logger.debug(TAG, "onNativeFail() - error = " + errorCode);
    }
}
