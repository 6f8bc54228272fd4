package com.belbelix.sdk.nativead.video.listener;

/**
 * Told by the media view of a native ad when its video starts and ends.
 */
public interface MediaViewListener {

    /**
     * The video started: the banner is shown.
     */
    void notifyBannerShown();

    /**
     * The video played to its end.
     */
    void notifyVideoComplete();
}
