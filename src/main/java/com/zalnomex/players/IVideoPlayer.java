/*
 * A video player contract: primary and fallback Uri, a RenderingTarget to draw on, play, pause and
 * release controls, and PlaybackListener callbacks.
 */
package com.zalnomex.players;

import android.graphics.SurfaceTexture;
import android.net.Uri;

import com.zalnomex.common.ContextDetails;

public interface IVideoPlayer {

    void setUri(Uri videoSourceUri);

    void setFallbackUri(Uri videoUri);

    void play();

    void pause();

    void release();

    void playOn(RenderingTarget mediaContainer);

    void setListener(PlaybackListener listener);

    void setContextDetails(ContextDetails contextDetails);

    long getLoopsCount();

    interface SurfaceListener {
        void onSurfaceAvailable(SurfaceTexture st, int width, int height);

        boolean onSurfaceDestroyed(SurfaceTexture st);
    }

    /**
     * Any object accepting a SurfaceListener for surface texture events can be passed to playOn.
     */
    interface RenderingTarget {
        void setSurfaceTextureListener(SurfaceListener listener);
    }
}
