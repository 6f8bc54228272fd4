package com.gartabex.ads;

/**
 * Receives the outcome of an ad requested through AdsWrapper.loadAd.
 */
public interface AdsServiceListener {
}
