package com.gartabex.ads;

/**
 * Told by an earning source how its rewarded video went.
 */
public interface EarningServiceListener {

    enum EarningErrorCode {
        FAILED,
        NO_VIDEO
    }

    void onVideoReady();

    void onShowVideo();

    void onShowVideoError(EarningErrorCode errorCode);

    void onWatchVideoSuccess();

    void onWatchVideoError(EarningErrorCode errorCode);
}
