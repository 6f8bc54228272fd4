package com.belbelix.sdk.nativead.listeners;

import android.support.annotation.Keep;

/**
 * Callback of the in-feed (stream) ads
 */
@Keep
public interface StreamNativeAdCallback extends NativeAdCallback {

    /**
     * The stream ad settings could not be loaded
     */
    void onStreamAdLoadFailed();
}
