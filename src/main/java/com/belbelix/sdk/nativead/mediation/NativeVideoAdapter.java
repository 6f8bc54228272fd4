package com.belbelix.sdk.nativead.mediation;

import android.support.annotation.NonNull;

/**
 * A native adapter whose ad may carry a VAST video.
 */
public interface NativeVideoAdapter {

    /**
     * Starts caching the video when {@code videoAvailable} and the adapter allows video.
     */
    void startVideoLoading(boolean videoAvailable);

    boolean isVideoAllowed();

    /**
     * Reports the banner as loaded to the mediation listener.
     */
    void notifyBannerLoaded();

    /**
     * Checks whether the ad has a playable video; the answer goes to
     * {@link NativeAdEventListener#onVideoChecked}.
     */
    void checkVideo(@NonNull NativeAdEventListener eventListener);

    boolean isVideoAvailable();

    /**
     * Told of the steps of a native ad's load.
     */
    interface NativeAdEventListener {

        /**
         * The ad's images are loaded.
         */
        void onResourcesLoaded(@NonNull NativeVideoAdapter adapter);

        /**
         * The video check ended; {@code loadVideo} tells whether there is a video to load.
         */
        void onVideoChecked(boolean loadVideo, @NonNull NativeVideoAdapter adapter);
    }
}
