package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for a Tapjoy placement (not served): a request fails unless Tapjoy is connected, else
 * succeeds and has content when the run made content available; shown content starts its video
 * and stays on screen until the run finishes it (Tapjoy.finishShownContent).
 */
public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private boolean contentReady;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }


    public void requestContent() {
        if (!Tapjoy.isConnected()) {
            listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected"));
            return;
        }
        contentReady = Tapjoy.hasContent();
        listener.onRequestSuccess(this);
        if (contentReady) {
            listener.onContentReady(this);
        }
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        Tapjoy.setShown(this);
        listener.onContentShow(this);
        if (videoListener != null) {
            videoListener.onVideoStart(this);
        }
    }

    void finish(boolean videoCompleted) {
        if (videoListener != null) {
            if (videoCompleted) {
                videoListener.onVideoComplete(this);
            } else {
                videoListener.onVideoError(this, "video closed before its end");
            }
        }
        listener.onContentDismiss(this);
    }
}
