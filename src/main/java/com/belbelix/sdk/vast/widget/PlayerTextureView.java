package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.TextureView.SurfaceTextureListener;

import java.io.IOException;

/**
 * Video {@link android.view.TextureView} with helper methods and listeners on video events,
 * based to {@link android.media.MediaPlayer}. To start MediaPlayer {@link android.view.TextureView}
 * must be displayed.
 *
 * @see android.media.MediaPlayer
 * @see android.view.TextureView
 */
@Keep
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PlayerTextureView extends ScalableTextureView
        implements OnSeekCompleteListener,
        SurfaceTextureListener,
        VideoPlayer.VideoPlayerListener {

    @Nullable
    @VisibleForTesting
    VideoPlayer mediaPlayer;
    @VisibleForTesting
    boolean mediaPlayerAvailable;
    @VisibleForTesting
    boolean mediaPlayerPrepareFailed;

    @Nullable
    private SurfaceTextureListener surfaceTextureListener;
    @Nullable
    private PlayerListener listener;

    @VisibleForTesting
    boolean surfaceTextureAvailable;
    @VisibleForTesting
    VideoPlayer.PlaybackState lastState;
    @VisibleForTesting
    int lastPosition;
    @VisibleForTesting
    boolean deferredStart;
    private int pausedPosition;
    private boolean detachedByFullscreen;
    private boolean paused;

    public PlayerTextureView(@NonNull Context context) {
        this(context, null);
    }

    public PlayerTextureView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerTextureView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The layout editor has no media support, so setup is skipped in edit mode.
        if (isInEditMode()) return;

        setScaleType(ScaleType.FILL);
        // Registers with super because this class overrides setSurfaceTextureListener to store a
        // delegate. Events reach this class first and are then forwarded.
        super.setSurfaceTextureListener(this);
    }

    /**
     * This listener will be notified on video prepared and {@link android.view.Surface} ready
     */
    private void notifyPrepared() {
        // Fires only once both the player and the surface are ready; it is called from both
        // readiness callbacks.
        if (isReady() && listener != null) {
            listener.onVideoPrepared();
        }
    }

    /**
     * This listener will be notified on video start {@link #start()}
     */
    private void notifyStarted() {
        if (listener != null) {
            listener.onVideoStarted();
        }
    }

    /**
     * Preparing Data Source
     *
     * @throws RuntimeException Media Player is not initialized
     */
    private void prepare() {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }
        mediaPlayer.prepareAsync();
        if (listener != null) {
            listener.onVideoPrepare();
        }
    }

    /**
     * Get video duration in milliseconds
     *
     * @return The duration in milliseconds
     * @throws RuntimeException Media Player is not initialized
     */
    public int getDuration() {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }
        return mediaPlayer.getDuration();
    }

    /**
     * Returns the media player, creating it on first use.
     *
     * @return mediaPlayer {@link VideoPlayer}
     */
    @NonNull
    @VisibleForTesting
    VideoPlayer getMediaPlayer() {
        if (null == mediaPlayer) {
            // A new player starts unprepared, so both flags reset before it is reported to the
            // listener.
            mediaPlayerAvailable = false;
            mediaPlayerPrepareFailed = false;

            mediaPlayer = new VideoPlayer();
            if (listener != null) {
                listener.onMediaPlayerCreated(mediaPlayer);
            }

            // If the surface already exists, attach it now; otherwise onSurfaceTextureAvailable
            // attaches it later.
            if (surfaceTextureAvailable) {
                mediaPlayer.setSurfaceTexture(getSurfaceTexture());
            }

            mediaPlayer.setListener(this);
            mediaPlayer.setSeekCompleteListener(this);
        }

        return mediaPlayer;
    }

    /**
     * Hide player
     */
    public void hide() {
        setVisibility(GONE);
    }

    /**
     * Check video state of playing
     *
     * @return Paused state
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Check video state of playing
     *
     * @return {@code true} if media player is currently playing an video.
     */
    public boolean isPlaying() {
        return null != mediaPlayer && mediaPlayer.isPlaying();
    }

    /**
     * Check if Media Player could not prepare source
     *
     * @return Media Player could not prepare source
     */
    public boolean isPrepareFailed() {
        return mediaPlayerPrepareFailed;
    }

    /**
     * Check is Media Player Available and TextureView created surface to start player
     *
     * @return {@code true} if media player is Available and Surface Texture also
     */
    public boolean isReady() {
        return mediaPlayerAvailable && surfaceTextureAvailable;
    }

    /**
     * Mute
     *
     * @throws RuntimeException Media Player is not initialized
     */
    public void mute() {
        if (mediaPlayer == null) {
            throw new RuntimeException("Media Player is not initialized");
        }
        mediaPlayer.setVolume(0, 0);
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onBufferingUpdate(int percent) {
        // Nothing
    }

    /**
     * Releases the media player unless the view was detached for fullscreen
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (isInEditMode()) return;

        // A detach caused by going fullscreen keeps the player alive. The flag covers one detach
        // only and is cleared at the end.
        if (!detachedByFullscreen) {
            mediaPlayerAvailable = false;
            if (null != mediaPlayer) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer.releaseListeners();
                mediaPlayer = null;
            }
        }

        detachedByFullscreen = false;
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onError(int what, int extra) {
        // MEDIA_ERROR_UNKNOWN is ignored; only other error codes reach the listener.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            return;
        }

        if (listener != null) {
            listener.onError();
        }
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onInfo(int info) {
        // Nothing
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onPlaybackCompleted() {
        if (null != listener) {
            listener.onPlaybackCompleted();
        }
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Restores the state recorded by seekTo(), because seeking alone does not keep playback
        // running or paused.
        if (null != lastState) {
            switch (lastState) {
                case STARTED:
                    start();
                    break;
                case ERROR:
                case END:
                case IDLE:
                case PLAYBACK_COMPLETED:
                    break;
                case PAUSED:
                    pause();
                    break;
            }
        }
    }

    /**
     * This callback will be notified on {@link android.view.Surface} ready to render
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (null != mediaPlayer) {
            switch (mediaPlayer.getState()) {
                case IDLE:
                    break;
                // A player in END or ERROR is dropped, so the next getMediaPlayer() call builds a
                // fresh one.
                case END:
                case ERROR:
                    mediaPlayer.release();
                    mediaPlayer = null;
                    break;
                default:
                    mediaPlayer.setSurfaceTexture(getSurfaceTexture());
                    break;
            }
        }
        // Set before notifyPrepared so isReady() can report true on this call.
        surfaceTextureAvailable = true;

        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureAvailable(surface, width, height);
        }

        notifyPrepared();

        if (mediaPlayer == null || !mediaPlayerAvailable) {
            return;
        }

        // Playback needs both the player size and the surface. Whichever of onVideoSizeChanged and
        // onSurfaceTextureAvailable arrives last runs this same block. A deferred start always
        // starts playback, and seeks back only when a paused position above 0 was saved.
        if (deferredStart) {
            deferredStart = false;
            start();
            // continue from the position saved on pause
            if (pausedPosition > 0) {
                // start() runs before seekTo() because seekTo() stores the player's state at call
                // time in lastState. onSeekComplete then re-applies that state, restarting or
                // re-pausing the player.
                seekTo(pausedPosition);
            }
        } else if (null != lastState) {
            returnToLastStatePosition(lastState);
        }
    }

    /**
     * This callback will be notified on destroyed {@link android.view.Surface}
     */
    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        surfaceTextureAvailable = false;

        if (null != mediaPlayer) {
            // Snapshot state and position while the player still exists, so
            // returnToLastStatePosition can seek back once a new surface arrives.
            lastState = mediaPlayer.getState();
            lastPosition = mediaPlayer.getPosition();
        }

        // The caller's listener hears about destruction only when there is no usable player.
        if (surfaceTextureListener != null
                && (!mediaPlayerAvailable || mediaPlayer == null)) {
            surfaceTextureListener.onSurfaceTextureDestroyed(surface);
        }

        // The view releases the texture itself, so it returns false; under the TextureView
        // contract, false means the view will not release it again.
        surface.release();
        return false;
    }

    /**
     * SurfaceTexture callback
     */
    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    /**
     * SurfaceTexture callback
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onSurfaceTextureUpdated(surface);
        }
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onVideoPrepared() {
        // Nothing
    }

    /**
     * MediaPlayer callback
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        // A zero dimension counts as a failed prepare. Clearing deferredStart, together with the
        // prepareFailed check in start(), stops any later start from being deferred.
        if (width == 0 || height == 0) {
            mediaPlayerPrepareFailed = true;
            deferredStart = false;
            return;
        }

        setContentWidth(width);
        setContentHeight(height);
        updateTextureViewSize();

        // Availability is set here from the first non-zero video size, not in onVideoPrepared,
        // which does nothing.
        mediaPlayerAvailable = true;

        notifyPrepared();

        if (mediaPlayer == null || !surfaceTextureAvailable) {
            return;
        }

        // Mirrors the block in onSurfaceTextureAvailable, because either callback can be the one
        // that completes readiness.
        if (deferredStart) {
            deferredStart = false;
            start();
            // continue from the position saved on pause
            if (pausedPosition > 0) {
                seekTo(pausedPosition);
            }
        } else if (null != lastState) {
            returnToLastStatePosition(lastState);
        }
    }

    /**
     * Pause video
     *
     * @throws RuntimeException Media Player is not initialized
     */
    public void pause() {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }

        paused = true;
        mediaPlayer.pause();
        // The position is read after pausing, so it is the position resume() compares against.
        pausedPosition = mediaPlayer.getPosition();
    }

    /**
     * Release
     */
    public void release() {
        if (null != mediaPlayer) {
            mediaPlayer.releaseListeners();
            mediaPlayer.release();
        }
    }

    /**
     * Resets the media player
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    /**
     * Resume video
     */
    public boolean resume() {
        paused = false;

        if (mediaPlayer != null && mediaPlayer.getPosition() != mediaPlayer.getDuration()) {
            // Resume requires the position saved on pause to be at least 99% of the current
            // position. For example, at 10000 ms a saved 9950 resumes (9950 >= 9900), but a saved
            // 9800 does not. A player sitting exactly at its duration is never resumed.
            if (pausedPosition >= 0.99 * mediaPlayer.getPosition()) {
                start();
                return true;
            }
        }

        return false;
    }

    /**
     * Sets Media Player position to last played
     */
    void returnToLastStatePosition(@NonNull VideoPlayer.PlaybackState lastState) {
        switch (lastState) {
            case STARTED:
            case PAUSED:
            case PLAYBACK_COMPLETED:
                // Only these states have a meaningful position to return to; the others are left
                // as they are.
                seekTo(lastPosition);
                break;
            case ERROR:
            case END:
            case IDLE:
                break;
        }
    }

    /**
     * Seeks to specified time position
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws RuntimeException Media Player is not initialized
     */
    public void seekTo(int msec) {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }

        lastState = mediaPlayer.getState();
        mediaPlayer.seekTo(msec);
    }

    /**
     * Set detached by Fullscreen value
     *
     * @param detachedByFullscreen {@code true} Detachment due to Fullscreen Mode
     */
    public void setDetachedByFullscreen(boolean detachedByFullscreen) {
        this.detachedByFullscreen = detachedByFullscreen;
    }

    /**
     * Listener set
     */
    public void setListener(@Nullable PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * SurfaceTextureListener set
     */
    @Override
    public final void setSurfaceTextureListener(@Nullable SurfaceTextureListener l) {
        this.surfaceTextureListener = l;
    }

    /**
     * Set the data source as a content Uri.
     *
     * @param uri the Content URI of the data you want to play
     */
    public void setVideoUri(@NonNull Uri uri) throws IOException {
        // Creates the player on first use, then starts asynchronous preparation.
        getMediaPlayer().setDataSource(getContext(), uri);
        prepare();
    }

    /**
     * Start video
     *
     * @throws RuntimeException Media Player is not initialized
     */
    public void start() {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }

        if (isReady()) {
            mediaPlayer.start();
            notifyStarted();
            return;
        }

        // When not ready, the start is remembered and replayed from the surface or size callback,
        // unless prepare already failed.
        if (!mediaPlayerPrepareFailed) {
            deferredStart = true;
        }
    }

    /**
     * Stop video
     *
     * @throws RuntimeException Media Player is not initialized
     */
    public void stop() {
        if (null == mediaPlayer) {
            throw new RuntimeException("Media Player is not initialized");
        }

        mediaPlayer.stop();
    }

    /**
     * Un-mute
     *
     * @throws RuntimeException Media Player is not initialized
     */
    public void unmute() {
        if (mediaPlayer == null) {
            throw new RuntimeException("Media Player is not initialized");
        }
        mediaPlayer.setVolume(1, 1);
    }

    /**
     * An interface for listening to {@link PlayerTextureView} events.
     */
    public interface PlayerListener {
        /**
         * Called when video playback starts.
         */
        void onVideoStarted();

        /**
         * Called when player view finishes playing video.
         */
        void onPlaybackCompleted();

        /**
         * Called when media player is created.
         */
        void onMediaPlayerCreated(@NonNull VideoPlayer mediaPlayer);

        /**
         * Called when player view becomes prepared to play video.
         */
        void onVideoPrepared();

        /**
         * Called when player view preparing to play video.
         */
        void onVideoPrepare();

        /**
         * Called on any error from media player.
         */
        void onError();
    }
}
