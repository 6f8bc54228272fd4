package com.gartabex.ads;

/**
 * Loads and shows ads for the logged-in user (implemented by AdsServiceImpl): none for an
 * ad-free user. Also runs the earning sources (rewarded video, offer wall).
 */
public interface AdsService {

    /** Starts loading a list or detail ad; null when none is asked for. */
    Object loadAd(int adType, Object contextContainer, AdsServiceListener adsServiceListener);

    boolean isAdLoadingInProgress(int adType, Object contextContainer);

    void loadInterstitial(Object adCookie);

    boolean isInterstitialAvailable();

    Object getInterstitialCookie();

    Object getInterstitialNativeAd();

    boolean cleanUpInterstitialAd();

    void initEarnings(EarningCookie earningCookie, EarningServiceListener earningServiceListener);

    /** Asks the earning source of highest video priority for a rewarded video; false if none. */
    boolean requestVideo(EarningCookie earningCookie);

    void showOfferWall(EarningCookie earningCookie);

    void onStart(Object context);

    void onResume(Object context);

    void onPause(Object context);

    void onStop(Object context);

    void onDestroy(Object context);
}
