/*
 * Declares the ad operations a platform supplies: loading list or detail ads with try counts and
 * user targeting, plus one interstitial that is loaded, checked, read through its cookie or native
 * ad, and cleaned up.
 */
package com.gartabex.ads;

import com.gartabex.npi.Destroyable;

import java.util.Date;

/**
 * Platform side of the ads: creates, loads and keeps the banner and interstitial ads.
 */
public interface AdsWrapper extends Destroyable {

    void initAdsWrapper(Object context);

    /**
     * Takes the current try and the retry limit alongside the targeting data.
     */
    Object loadAd(int adType, Object contextContainer, AdsServiceListener adsServiceListener,
                  int tries, int maxRetries, Date birthday, String gender, Object location,
                  String targetInfo, double minimumPrice, String userId);

    boolean isAdLoadingInProgress(int adType, Object contextContainer);

    boolean isInterstitialAvailable();

    Object getInterstitialCookie();

    Object getInterstitialNativeAd();

    void loadInterstitial(Object adCookie, Date birthday, String gender, Object location,
                          String targetInfo, double minimumPrice, String userId);

    boolean cleanUpInterstitialAd();
}
