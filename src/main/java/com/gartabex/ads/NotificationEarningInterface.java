package com.gartabex.ads;

/**
 * Told when a push reports credits earned.
 */
public interface NotificationEarningInterface {

    void onEarn(String currencyString, double creditsRewarded);
}
