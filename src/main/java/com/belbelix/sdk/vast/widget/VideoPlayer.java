/*
 * Wraps one MediaPlayer and mirrors its life cycle in a PlaybackState held in an AtomicReference,
 * whose monitor also serializes the calls that change it. The expected order is setDataSource,
 * then prepareAsync. When preparation finishes, onPrepared records PREPARED, posts the prepared
 * notification to the main thread and starts playback itself. The same object is registered as the
 * player's callback for every event and forwards each one to a single VideoPlayerListener. release
 * frees both the player and any Surface this class created, and leaves the state at END.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

class VideoPlayer implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Holds the last state recorded by this class's own calls and callbacks; it is never read back
     * from the player.
     */
    enum PlaybackState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR
    }

    @NonNull
    private final MediaPlayer player;

    /**
     * Main-looper handler used only to deliver the prepared notification, because onPrepared is
     * the one callback that does not call ensureMainThread.
     */
    @NonNull
    private final Handler mainHandler;

    /**
     * Surface built here from a SurfaceTexture; this class owns it and releases it when it is
     * replaced or on release.
     */
    @Nullable
    private Surface surface;

    @Nullable
    private VideoPlayerListener listener;

    /**
     * Also serves as the lock for every synchronized block here, so a player call and the state it
     * records change together.
     */
    @NonNull
    private final AtomicReference<PlaybackState> state = new AtomicReference<>();

    VideoPlayer() {
        // The handler is bound to the main looper whatever thread constructs the player.
        this(new MediaPlayer(), new Handler(Looper.getMainLooper()));
    }

    private VideoPlayer(@NonNull final MediaPlayer mediaPlayer, @NonNull final Handler mainHandler) {
        player = mediaPlayer;

        // Store the handler for later reuse
        this.mainHandler = mainHandler;

        // Set the Initial state
        state.set(PlaybackState.IDLE);

        //Set Listeners
        player.setOnVideoSizeChangedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        player.setOnInfoListener(this);
        player.setOnPreparedListener(this);
        player.setScreenOnWhilePlaying(true);
    }

    public void prepareAsync() {
        synchronized (state) {
            // Returns at once; completion arrives in onPrepared, which also starts playback.
            player.prepareAsync();
        }
    }

    /*package*/ void setVolume(float v, float v2) {
        player.setVolume(v, v2);
    }

    public void seekTo(int i) {
        synchronized (state) {
            player.seekTo(i);
        }

    }

    /*package*/ void setDataSource(@NonNull final Context context, @NonNull final Uri uri)
            throws IOException {
        synchronized (state) {
            // A player that has already been used, for example after PLAYBACK_COMPLETED, is reset
            // back to IDLE before it is given a new data source.
            if (state.get() != PlaybackState.IDLE) {
                player.reset();
            }
            player.setDataSource(context, uri);
            state.set(PlaybackState.INITIALIZED);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    /*package*/ void setSurfaceTexture(@Nullable SurfaceTexture surfaceTexture) {
        // Kept so the old Surface is released only after the player has been switched to the new
        // one, or to none.
        final Surface previous = surface;
        if (surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
            player.setSurface(surface);
        } else {
            player.setSurface(null);
            surface = null;
        }
        if (previous != null) {
            previous.release();
        }
    }

    /*package*/ void setSeekCompleteListener(@Nullable MediaPlayer.OnSeekCompleteListener listener) {
        player.setOnSeekCompleteListener(listener);
    }

    /*package*/ void setDisplay(@Nullable SurfaceHolder surfaceHolder) {
        player.setDisplay(surfaceHolder);
    }

    public void setListener(@Nullable VideoPlayerListener listener) {
        this.listener = listener;
    }

    public void start() {
        synchronized (state) {
            player.start();
            // The state is recorded after the player call, so if start throws, the previous state
            // is kept.
            state.set(PlaybackState.STARTED);
        }
    }

    /*package*/ void stop() {
        synchronized (state) {
            player.stop();
            state.set(PlaybackState.STOPPED);
        }
    }

    public void pause() {
        synchronized (state) {
            player.pause();
            state.set(PlaybackState.PAUSED);
        }
    }

    public void release() {
        synchronized (state) {
            player.release();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            state.set(PlaybackState.END);
        }
    }

    /*package*/ void reset() {
        synchronized (state) {
            player.reset();
            state.set(PlaybackState.IDLE);
        }
    }

    /**
     * Returns false instead of throwing when the player is in a state where isPlaying is not
     * allowed, such as after release.
     */
    public boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public int getPosition() {
        try {
            // Any exception yields 0, so a caller cannot tell a failure apart from position zero.
            return player.getCurrentPosition();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Should only be called after Player is initialized, otherwise it will return 0
     */
    public int getDuration() {
        synchronized (state) {
            final PlaybackState currentState = state.get();
            // Duration is queried only in states reached after preparation or an error; for
            // example, right after setDataSource (INITIALIZED) this returns 0 without touching the
            // player.
            switch (currentState) {
                case ERROR:
                case PREPARED:
                case STARTED:
                case PAUSED:
                case STOPPED:
                case PLAYBACK_COMPLETED:
                    try {
                        return player.getDuration();
                    } catch (Exception e) {
                        return 0;
                    }
                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case END:
                default:
                    return 0;
            }
        }
    }

    /*package*/ void releaseListeners() {
        // Detaches every callback, including any seek listener set through
        // setSeekCompleteListener, so later events from the player no longer reach this object or
        // its listener.
        synchronized (state) {
            player.setOnVideoSizeChangedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.setOnInfoListener(null);
            player.setOnPreparedListener(null);
            player.setOnSeekCompleteListener(null);
        }
    }

    @NonNull
    /*package*/ PlaybackState getState() {
        synchronized (state) {
            return state.get();
        }
    }

    /**
     * Events reach these methods on the main thread: size, completion, error, buffering and info
     * callbacks pass ensureMainThread first, and the prepared event is posted through mainHandler.
     */
    public interface VideoPlayerListener {

        @MainThread
        void onVideoPrepared();

        @MainThread
        void onVideoSizeChanged(int width, int height);

        @MainThread
        void onPlaybackCompleted();

        @MainThread
        void onError(int what, int extra);

        @MainThread
        void onBufferingUpdate(int percent);

        @MainThread
        void onInfo(int what);

    }

    private static void ensureMainThread() {
        // Throws rather than let a listener run off the main thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Method call should happen from the main thread");
        }
    }

    //
    // START MEDIA PLAYER LISTENERS
    //


    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        ensureMainThread();
        if (listener != null) {
            listener.onBufferingUpdate(percent);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        ensureMainThread();
        synchronized (state) {
            state.set(PlaybackState.PLAYBACK_COMPLETED);
        }
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ensureMainThread();
        synchronized (state) {
            // ERROR is recorded for every error code, but the listener hears only about unknown
            // and server-died errors.
            state.set(PlaybackState.ERROR);
        }

        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN || what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            if (listener != null) {
                listener.onError(what, extra);
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        ensureMainThread();
        if (listener != null) {
            listener.onInfo(what);
        }
        // Returning false tells MediaPlayer the info was not handled here.
        return false;
    }

    /**
     * Captures the listener at the moment of posting, so a later setListener call does not change
     * who receives a notification already posted.
     */
    private static class PreparedNotifier implements Runnable {

        @NonNull
        private final VideoPlayerListener listener;

        private PreparedNotifier(@NonNull final VideoPlayerListener l) {
            listener = l;
        }

        @Override
        public void run() {
            listener.onVideoPrepared();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // start() follows at once, so playback begins without any call from the listener, and
        // PREPARED is replaced by STARTED.
        state.set(PlaybackState.PREPARED);
        if (listener != null) {
            mainHandler.post(new PreparedNotifier(listener));
        }
        start();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        ensureMainThread();
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    //
    // END MEDIA PLAYER LISTENERS
    //

}
