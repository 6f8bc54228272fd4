package com.belbelix.sdk.mediation;

import android.support.annotation.UiThread;

/**
 * This interface handles the loading of ads.
 */
public interface MediationAdapter {

    /**
     * Call this method from Activity's onPause() to notify the MediationAdapter
     * that the Activity has been paused.
     */
    @UiThread
    void onActivityPaused();

    /**
     * Call this method from Activity's onResume() to notify the MediationAdapter
     * that the Activity has been resumed.
     */
    @UiThread
    void onActivityResumed();

    /**
     * Call this method from Activity's <b><i>onDestroy()</i></b> to notify the MediationAdapter
     * that the Activity has been finished.
     */
    @UiThread
    void onActivityDestroyed();

    /**
     * This method induces the ad loading within the mediation adapter implementations.
     *
     * @see #interruptLoadAd()
     */
    @UiThread
    void loadAd();

    /**
     * Cancels adapter while ad is loading.
     *
     * @see #loadAd()
     *
     */
    void interruptLoadAd();

    /**
     * Notifies the adapter that you should stop showing the ad.
     */
    void invalidateAd();
}
