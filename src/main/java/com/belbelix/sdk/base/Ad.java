package com.belbelix.sdk.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

/**
 * Base interface with common Ad methods
 */
public interface Ad {

    /**
     * Get the AdUnit identifier
     *
     * @return the AdUnit's identifier
     */
    @NonNull
    String getAdUnitId();

    /**
     * Get the Context that was used to initialize this Ad.
     * <p>
     * Warning: Only use this Context for operations in the scope of this Ad.
     *
     * @return the Context that was used to initialize this Ad.
     */
    @NonNull
    Context getContext();

    /**
     * Check if Ad was loaded and is ready to be shown
     *
     * @return true if Ad is ready to be shown, false otherwise.
     */
    boolean isReady();

    /**
     * Reload Ad object with known latest available data.
     */
    @UiThread
    void reloadAd();
}
