package com.gartabex.android.ads;

import com.gartabex.ads.AdsServiceListener;
import com.gartabex.util.Logger;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

/**
 * Hears how one list or detail ad load ends: ends its LoadingAd, so isAdLoadingInProgress turns
 * false, and hands the loaded NativeAd (or the failure) with its AdCookie to the AdsServiceListener.
 */
public class MoPubNativeAdListener implements MoPubNative.MoPubNativeNetworkListener {
    private static final String TAG = MoPubNativeAdListener.class.getSimpleName();

    private final AdsServiceListener adsServiceListener;
    private final AdCookie adCookie;
    private final AdsWrapperImpl.LoadingAd loadingAd;
    /** Held while its request runs. */
    private MoPubNative moPubNative;

    public MoPubNativeAdListener(AdsServiceListener adsServiceListener, AdCookie adCookie,
                                 AdsWrapperImpl.LoadingAd loadingAd) {
        this.adsServiceListener = adsServiceListener;
        this.adCookie = adCookie;
        this.loadingAd = loadingAd;
    }

    public void setNativeAd(MoPubNative moPubNative) {
        this.moPubNative = moPubNative;
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        Logger.debug(TAG, "onNativeLoad() - id = " + adCookie.getId());
        loadingAd.finished();
        moPubNative = null;
        if (adsServiceListener != null) {
            adsServiceListener.onAdLoaded(adCookie, nativeAd);
        }
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        Logger.debug(TAG, "onNativeFail() - id = " + adCookie.getId() + ", error = " + errorCode);
        loadingAd.finished();
        moPubNative = null;
        if (adsServiceListener != null) {
            adsServiceListener.onAdFailed(adCookie, String.valueOf(errorCode));
        }
    }
}
