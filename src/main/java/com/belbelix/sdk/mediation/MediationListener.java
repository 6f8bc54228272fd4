package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Click and show each have a plain overload and one that takes URL lists. The lists must not be
 * null.
 */
public interface MediationListener {

    /**
     * Called when loading begins.
     */
    void onStartLoad();

    /**
     * Called when loading fails, with status describing the failure.
     */
    void onFailedToLoad(@NonNull AdapterStatus status);

    /**
     * Called when the ad was clicked.
     */
    void onBannerClicked();

    /**
     * Called when the ad was clicked.
     *
     * @param clickUrls list of URLs related to the click.
     * @param trackingUrls list of tracking URLs related to the click.
     *
     */
    void onBannerClicked(@NonNull List<String> clickUrls, @NonNull List<String> trackingUrls);

    /**
     * Called when the ad has been loaded.
     */
    void onBannerLoaded();

    /**
     * Called when an ad was shown.
     */
    void onBannerShow();

    /**
     * Called when an ad was shown.
     *
     * @param impressionUrls list of impression URLs for the shown ad.
     */
    void onBannerShow(@NonNull List<String> impressionUrls);

    /**
     * Called when the ad was closed.
     */
    void onBannerClose();
}
