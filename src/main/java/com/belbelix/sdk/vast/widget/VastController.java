package com.belbelix.sdk.vast.widget;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.domain.TrackingEvent;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.domain.VastUrlBuilder;
import com.belbelix.sdk.vast.util.UrlStreams;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fires the tracking URLs of a VastModel by their event code as the player reports its actions,
 * and the quartile and progress URLs as the playback position passes them. A URL of a
 * non-repeatable event fires once. Calls come on the main thread; the requests go out on a new
 * thread each.
 */
public class VastController {

    private static final int POSITION_CHECK_MS = 250;

    private static final int FIRST_QUARTILE = 9;
    private static final int THIRD_QUARTILE = 11;
    private static final int PROGRESS = 17;

    @NonNull
    private final VastModel vastModel;
    @NonNull
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private VideoPlayer player;

    @NonNull
    private final Runnable positionCheck = new Runnable() {
        @Override
        public void run() {
            checkPosition();
            handler.postDelayed(this, POSITION_CHECK_MS);
        }
    };

    public VastController(@NonNull VastModel vastModel) {
        this.vastModel = vastModel;
    }

    /**
     * Starts checking the player's position for the quartile and progress events.
     */
    void attachPlayer(@NonNull VideoPlayer player) {
        this.player = player;
        handler.removeCallbacks(positionCheck);
        handler.post(positionCheck);
    }

    void setMediaPlayer(@NonNull VideoPlayer player) {
        attachPlayer(player);
    }

    /**
     * Stops the position checks and drops the player.
     */
    void release() {
        handler.removeCallbacks(positionCheck);
        player = null;
    }

    private int position() {
        return player == null ? 0 : player.getPosition();
    }

    private void checkPosition() {
        if (player == null) {
            return;
        }
        final int duration = player.getDuration();
        if (duration <= 0) {
            return;
        }
        final int position = player.getPosition();
        for (TrackingEvent event : vastModel.trackings) {
            final int code = event.eventCode;
            if ((code < FIRST_QUARTILE || code > THIRD_QUARTILE) && code != PROGRESS) {
                continue;
            }
            // Without an offset, 9, 10 and 11 stand for a quarter, a half and three quarters of
            // the duration.
            final boolean reached = event.condition != null || code == PROGRESS
                    ? event.matchesSize(duration, position)
                    : position * 4L >= duration * (long) (code - FIRST_QUARTILE + 1);
            if (reached) {
                report(event, position);
            }
        }
    }

    private void fire(int... codes) {
        final int position = position();
        for (int code : codes) {
            for (TrackingEvent event : vastModel.trackings) {
                if (event.eventCode == code) {
                    report(event, position);
                }
            }
        }
    }

    private void report(@NonNull TrackingEvent event, int position) {
        // wasFired() is true for a non-repeatable event that has already fired.
        if (event.wasFired()) {
            return;
        }
        event.fired = true;
        final String url = VastUrlBuilder.create(event.url)
                .setContentPlayhead(position)
                .setAssetUri(vastModel.mediaModel == null ? null : vastModel.mediaModel.mediaUrl)
                .build();
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = null;
                try {
                    inputStream = UrlStreams.openStream(url);
                } catch (IOException e) {
                    VASTLog.d("Failed to hit tracking endpoint <" + url + ">");
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
            }
        }).start();
    }

    void trackStart() {
        fire(1, 2, 7, 8);
    }

    void trackPause() {
        fire(13);
    }

    void trackResume() {
        fire(14);
    }

    void trackComplete() {
        fire(12);
    }

    void trackFinish() {
        handler.removeCallbacks(positionCheck);
    }

    void trackClose() {
        fire(15, 16);
    }

    void trackSkip() {
        fire(18);
    }

    void trackClick() {
        fire(3);
    }

    void trackClickThrough() {
        fire(3);
    }

    void trackCompanionClick() {
        fire(6);
    }

    void trackEndCardShown() {
        fire(19);
    }

    void trackDestroy() {
        release();
    }

    /**
     * Mute, unmute, fullscreen and error have no event code in the model.
     */
    void trackMute() {
    }

    void trackUnmute() {
    }

    void trackFullscreen() {
    }

    void trackError() {
    }

    void notifyStarted() {
        trackStart();
    }

    void notifyPaused() {
        trackPause();
    }

    void notifyResumed() {
        trackResume();
    }

    void notifyPlaybackPaused() {
        trackPause();
    }

    void notifyPlaybackResumed() {
        trackResume();
    }

    void notifyCompleted() {
        trackComplete();
    }

    void notifyFinished() {
        trackFinish();
    }

    void notifyClosed() {
        trackClose();
    }

    void notifyDestroyed() {
        trackDestroy();
    }

    void notifyError() {
        trackError();
    }
}
