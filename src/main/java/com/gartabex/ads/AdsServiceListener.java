package com.gartabex.ads;

/**
 * Receives the outcome of an ad requested through AdsWrapper.loadAd.
 */
public interface AdsServiceListener {

    /** The ad asked for with this context container has loaded (on the UI thread). */
    void onAdLoaded(Object contextContainer, Object ad);

    /** The ad asked for with this context container could not be had. */
    void onAdFailed(Object contextContainer, String error);
}
