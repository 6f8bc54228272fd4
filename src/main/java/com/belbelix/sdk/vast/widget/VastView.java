/*
 * Renders a VAST ad inside a RelativeLayout that stacks a video SurfaceView, a transparent tap
 * overlay, controls, a loading card, a progress view and a companion view. setVast must be called
 * first: it wires the click listeners, creates the tracking controller, and then either shows the
 * companion ad at once when there is no video or registers for surface callbacks. surfaceCreated
 * builds a VideoPlayer and prepares it asynchronously, and onVideoPrepared sizes the surface and
 * then starts or holds playback. The fields pausedByUser, pausedPosition, prepared and
 * errorOccurred are shared by the play, pause, click-through, close and visibility paths. Most
 * user and player events also report a tracking event through the controller.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.belbelix.sdk.vast.R;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.util.VASTLog;
import com.belbelix.sdk.vast.widget.tracking.ViewVisibilityTracker;

/*
 * Renders a VAST ad described by a VastModel.
 * Loads the video content, tracks VAST events, renders buttons and handles user interaction.
 */

public class VastView extends RelativeLayout implements SurfaceHolder.Callback,
        ControlsLayout.ControlsListener, VideoPlayer.VideoPlayerListener {

    private static final String TAG = "VastView";

    /**
     * Receives the video frames; calculateAspectRatio later replaces its MATCH_PARENT layout
     * params with a centered, aspect-preserving size.
     */
    @NonNull
    private final SurfaceView surfaceView;
    @NonNull
    private final RelativeLayout overlayLayout;
    @NonNull
    private final ControlsLayout controlsView;
    @NonNull
    private final EndCardView endCardView;
    @NonNull
    private final ProgressView progressView;
    @NonNull
    private final CompanionAdView companionAdView;
    /**
     * Created once in the constructor so that onResume can reattach the same instance after
     * onPause detached it.
     */
    @NonNull
    private final ViewVisibilityTracker.VisibilityListener visibilityListener;
    @Nullable
    private Listener listener;
    /**
     * Created in setVast; until then it is null and every track helper below sends nothing.
     */
    @Nullable
    private VastController trackingController;
    @Nullable
    private ViewVisibilityTracker visibilityTracker;
    @Nullable
    private SurfaceHolder surfaceHolder;
    @Nullable
    private VastModel vastModel;
    /**
     * Owned by this view: created in surfaceCreated and set to null by cleanUpMediaPlayer, so
     * player callbacks test for null before using it.
     */
    @Nullable
    private VideoPlayer mediaPlayer;
    /**
     * Size reported by onVideoSizeChanged and read in onVideoPrepared; it stays 0 until reported,
     * and calculateAspectRatio then leaves the layout untouched.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Position in milliseconds, saved only when a pause actually stopped a playing player; used by
     * the resume check and by the seek in onVideoPrepared.
     */
    private int pausedPosition;
    private boolean prepared;
    /**
     * Set by every pauseMediaPlayer call, including visibility, click-through and surface-loss
     * pauses, not only by the play button; cleared by tryResumeMediaPlayer.
     */
    private boolean pausedByUser;
    /**
     * Set only by closeWithError and never cleared here; once set it suppresses the close, skip,
     * mute and complete tracking events.
     */
    private boolean errorOccurred;
    /**
     * Lets resumePlayback restart only a video that was running when pausePlayback was last
     * called, so a video that was already paused stays paused.
     */
    private boolean wasPlayingBeforePause;

    public VastView(@NonNull Context context) {
        super(context);
        setPadding(0, 0, 0, 0);
        // The black background shows around the surface when calculateAspectRatio shrinks it.
        setBackgroundColor(Color.BLACK);

        // video surface
        surfaceView = new SurfaceView(context);
        surfaceView.setId(R.id.avo_vast_surface);
        addView(surfaceView, new LayoutParamsBuilder()
                .setHeight(LayoutParams.MATCH_PARENT)
                .setWidth(LayoutParams.MATCH_PARENT)
                .build());

        // overlay view on top of surface
        overlayLayout = new RelativeLayout(context);
        overlayLayout.setBackgroundColor(Color.TRANSPARENT);
        // Added after the surface so it draws above it and receives taps; its click handler is
        // attached in setVast.
        addView(overlayLayout, new LayoutParamsBuilder()
                .setHeight(LayoutParams.MATCH_PARENT)
                .setWidth(LayoutParams.MATCH_PARENT)
                .build());

        controlsView = new ControlsLayout(context);
        controlsView.setListener(this);
        // Children added later draw on top, so the controls sit above the overlay and the video.
        addView(controlsView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.MATCH_PARENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                .build());

        // shown while the video is loading
        endCardView = new EndCardView(context);
        addView(endCardView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.WRAP_CONTENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT)
                .build());

        // Video progress view
        progressView = new ProgressView(context);
        addView(progressView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.WRAP_CONTENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRuleWithValue(RelativeLayout.ALIGN_PARENT_RIGHT, TRUE)
                .addRuleWithValue(RelativeLayout.ALIGN_PARENT_TOP, TRUE)
                .build());

        companionAdView = new CompanionAdView(context);
        addView(companionAdView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.WRAP_CONTENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRuleWithValue(RelativeLayout.CENTER_IN_PARENT, TRUE)
                .build());

        // Full visibility resumes playback and anything less pauses it; each path also sends a
        // resume or pause tracking event.
        visibilityListener = new ViewVisibilityTracker.VisibilityListener() {
            @Override
            public void onVisibilityChanged(@NonNull View view, boolean fullyVisible) {
                if (fullyVisible) {
                    VastView.this.resumePlayback();
                } else {
                    VastView.this.pausePlayback();
                }
            }
        };
    }

    private void trackEndCardShown() {
        if (trackingController != null) {
            trackingController.trackEndCardShown();
        }
    }

    /**
     * Fits the video inside the display while keeping its aspect ratio, and centers the surface.
     */
    private void calculateAspectRatio(int width, int height) {
        // need display dimensions, a place for video, and a video width & height to calculate
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int dspWidth = displayMetrics.widthPixels;
        int dspHeight = displayMetrics.heightPixels;

        VASTLog.d(TAG, "entered calculateAspectRatio");
        if (width == 0 || height == 0) {
            VASTLog.w(TAG, "videoWidth or videoHeight is 0, skipping calculateAspectRatio");
            return;
        }
        VASTLog.d(TAG, "calculating aspect ratio");
        final double widthRatio = dspWidth * 1.0 / width;
        final double heightRatio = dspHeight * 1.0 / height;
        // The smaller ratio decides the fit: a 1080x1920 display with 1280x720 video gives ratios
        // 0.84375 and 2.667, so the scale is 0.84375 and the surface becomes 1080x607 after
        // truncation.
        final double scale = Math.min(widthRatio, heightRatio);
        final int newWidth = (int) (width * scale);
        final int newHeight = (int) (height * scale);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(newWidth, newHeight);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(layoutParams);
        if (surfaceHolder != null) {
            // Keeps the surface buffer at the same size as the resized view.
            surfaceHolder.setFixedSize(newWidth, newHeight);
        }

        VASTLog.d(TAG, " screen size: " + dspWidth + "x" + dspHeight);
        VASTLog.d(TAG, " video size:  " + width + "x" + height);
        VASTLog.d(TAG, " widthRatio:   " + widthRatio);
        VASTLog.d(TAG, " heightRatio:   " + heightRatio);
        VASTLog.d(TAG, "surface size: " + newWidth + "x" + newHeight);
    }

    /* Opens the click-through URL in an external activity */

    private boolean processClickThroughEvent(@NonNull String clickThroughURIString) {
        VASTLog.d(TAG, "entered processClickThroughEvent:");
        VASTLog.d(TAG, "clickThrough url: " + clickThroughURIString);

        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughURIString));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null result means no installed app handles the URI; the false return lets callers
        // resume playback instead.
        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.GET_RESOLVED_FILTER) != null) {
            getContext().startActivity(intent);
            return true;
        }
        VASTLog.e(TAG, "Clickthrough error occurred, uri unresolvable");

        return false;
    }

    /**
     * Used by visibility changes and onPause; the pause is tracked even when no player exists.
     */
    private void pausePlayback() {
        if (mediaPlayer != null) {
            wasPlayingBeforePause = mediaPlayer.isPlaying();
            pauseMediaPlayer();
        }
        trackPause();
    }

    private void resumePlayback() {
        // tryResumeMediaPlayer can still refuse, for example before the player is prepared.
        if (wasPlayingBeforePause) {
            tryResumeMediaPlayer();
        }
        trackResume();
    }

    private void pauseMediaPlayer() {
        // If the video is playing when onPause() is called, the received call will pause
        // the video.
        pausedByUser = true;
        // pausedByUser is set before this check, so it becomes true even when nothing was playing,
        // while the position is saved only after a real pause.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            pausedPosition = mediaPlayer.getPosition();
        }
    }

    private boolean tryResumeMediaPlayer() {
        // Typically this is where we'd configure  mediaplayer to continue on
        // from where it was playing, or to restart play
        pausedByUser = false;
        // Requires a prepared player that is not at its end; a position equal to the duration
        // means playback has finished.
        if (prepared && mediaPlayer != null && mediaPlayer.getPosition() != mediaPlayer.getDuration()) {
            // Allows only a small drift past the saved position: a pause saved at 10000 ms resumes
            // while the position is at most about 10101 ms (10000 >= 0.99 × 10101), but not after
            // a seek to 20000 ms (10000 < 19800).
            if (pausedPosition >= 0.99 * mediaPlayer.getPosition()) {
                mediaPlayer.start();
                return true;
            }
        }

        return false;
    }

    /**
     * Listeners are detached before release, and the field is nulled so that later callbacks and
     * clicks return early.
     */
    private void cleanUpMediaPlayer() {
        VASTLog.d(TAG, "entered cleanUpMediaPlayer ");
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.releaseListeners();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Every track helper in this group sends nothing while trackingController is null, that is,
     * before setVast.
     */
    private void trackResume() {
        if (trackingController != null) {
            trackingController.trackResume();
        }
    }

    private void trackPause() {
        if (trackingController != null) {
            trackingController.trackPause();
        }
    }

    private void trackMute() {
        if (trackingController != null) {
            trackingController.trackMute();
        }
    }

    private void trackSkip() {
        if (trackingController != null) {
            trackingController.trackSkip();
        }
    }

    private void trackUnmute() {
        if (trackingController != null) {
            trackingController.trackUnmute();
        }
    }

    private void trackFullscreen() {
        if (trackingController != null) {
            trackingController.trackFullscreen();
        }
    }

    private void trackClose() {
        if (trackingController != null) {
            trackingController.trackClose();
        }
    }

    private void trackComplete() {
        if (trackingController != null) {
            trackingController.trackComplete();
        }
    }

    private void trackError() {
        if (trackingController != null) {
            trackingController.trackError();
        }
    }

    private void trackStart() {
        if (trackingController != null) {
            trackingController.trackStart();
        }
    }

    private void trackClick() {
        if (trackingController != null) {
            trackingController.trackClick();
        }
    }

    private void trackClickThrough() {
        if (trackingController != null) {
            trackingController.trackClickThrough();
        }
    }

    private void trackFinish() {
        if (trackingController != null) {
            trackingController.trackFinish();
        }
    }

    private void trackCompanionClick() {
        if (trackingController != null) {
            trackingController.trackCompanionClick();
        }
    }

    /**
     * Also reached from closeWithError, in which case errorOccurred is already true and close and
     * skip are not tracked; the player is released before the pause is tracked and the host is
     * told.
     */
    @Override
    public void closeClicked() {
        VASTLog.d(TAG, "Entered closeClicked()");

        if (!errorOccurred) {
            trackClose();
            trackSkip();
        }

        cleanUpMediaPlayer();
        trackPause();

        controlsView.cancelScheduledHide();
        progressView.stop();

        if (listener != null) {
            listener.onClosed();
        }
    }

    /**
     * Teardown for the host: sends destroy, close, skip and mute unless an error occurred, stops
     * visibility tracking and releases the player without notifying the listener.
     */
    public void destroy() {
        if (!errorOccurred && trackingController != null) {
            trackingController.trackDestroy();
            trackingController.trackClose();
            trackingController.trackSkip();
            trackingController.trackMute();
        }

        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
        cleanUpMediaPlayer();
    }

    /**
     * Pauses, hides the controls and tracks the click before opening the URL; if no activity can
     * open it, the controls return and playback resumes only when tryResumeMediaPlayer allows it.
     */
    @Override
    public void infoClicked(@NonNull String url) {
        pauseMediaPlayer();
        controlsView.cancelScheduledHide();
        progressView.stop();

        trackPause();
        controlsView.hideControls();
        trackClick();

        if (listener != null) {
            listener.onClick();
        }
        if (!processClickThroughEvent(url)) {
            controlsView.showControls();
            if (tryResumeMediaPlayer()) {
                controlsView.scheduleHide();
                progressView.start();
                trackResume();
            }
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
    }

    @Override
    public void onError(int what, int extra) {
        VASTLog.e(TAG, "entered onError -- (MediaPlayer callback)");
        VASTLog.e(TAG, "Shutting down Activity due to Media Player errors: " +
                "WHAT:" + what + ": EXTRA:" + extra + ":");

        // A null player means it was already cleaned up, so a late error does not close the view a
        // second time.
        if (mediaPlayer == null) {
            return;
        }

        closeWithError();
    }

    /**
     * errorOccurred is set first so that closeClicked skips the close and skip tracking; the
     * listener then receives onClosed followed by onError.
     */
    private void closeWithError() {
        errorOccurred = true;
        trackError();
        closeClicked();
        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onInfo(int info) {
    }

    /**
     * The visibility listener is detached first so that visibility changes while paused cannot
     * restart playback.
     */
    public void onPause() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }

        pausePlayback();
    }

    /**
     * Switches to the end state: the video surface is hidden, the companion ad is shown, and the
     * controls are brought in front of it.
     */
    @Override
    public void onPlaybackCompleted() {
        VASTLog.d(TAG, "entered onCompletion -- (MediaPlayer callback)");
        if (mediaPlayer == null) {
            return;
        }

        controlsView.cancelScheduledHide();
        progressView.stop();

        trackPause();

        surfaceView.setVisibility(GONE);
        endCardView.hide();
        controlsView.hideControls();
        progressView.complete();
        companionAdView.show();
        controlsView.showControls();
        controlsView.bringToFront();

        // Below API level 19 a redraw and relayout are requested explicitly after these visibility
        // changes.
        if (Build.VERSION.SDK_INT < 19) {
            invalidate();
            requestLayout();
        }

        // Posts one more redraw of the companion view 100 ms later.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                companionAdView.invalidate();
            }
        }, 100);

        // Finish is tracked on every completion, while complete and onCompleted are skipped after
        // an error.
        trackFinish();

        if (!errorOccurred) {
            trackComplete();

            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    /**
     * Reattaches the visibility listener before resuming, the reverse of onPause.
     */
    public void onResume() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(visibilityListener);
        }

        resumePlayback();
    }

    /**
     * Runs once for each new player, so trackStart is sent again whenever the surface is
     * recreated.
     */
    @Override
    public void onVideoPrepared() {
        // Called when MediaPlayer is ready
        VASTLog.d(TAG, "entered onPrepared called --(MediaPlayer callback) ....about to play");
        if (mediaPlayer == null) {
            return;
        }

        prepared = true;
        trackStart();

        // Uses the size stored by onVideoSizeChanged; if the size has not arrived yet, both values
        // are 0 and the layout is left unchanged.
        calculateAspectRatio(videoWidth, videoHeight);
        endCardView.hide();

        VASTLog.d(TAG, "current location in video:" + pausedPosition);

        // A player rebuilt after losing its surface continues from the position saved when it was
        // paused.
        if (pausedPosition > 0) {
            VASTLog.d(TAG, "seeking to location:" + pausedPosition);
            mediaPlayer.seekTo(pausedPosition);
        }

        // Starts unless pausedByUser is set; otherwise it only makes sure the player is not
        // playing.
        if (!pausedByUser) {
            mediaPlayer.start();
            controlsView.scheduleHide();
            progressView.start();
            trackResume();
        } else if (mediaPlayer.isPlaying()) {
            VASTLog.d(TAG, "pausing video");
            mediaPlayer.pause();
        }
    }

    /**
     * Only records the size, because the surface is resized in onVideoPrepared.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        VASTLog.d(TAG, "entered onVideoSizeChanged -- (MediaPlayer callback)");
        videoWidth = width;
        videoHeight = height;

        VASTLog.d(TAG, "video size: " + videoWidth + "x" + videoHeight);
    }

    /**
     * Toggles playback: a playing video is paused, a user-paused video is resumed if
     * tryResumeMediaPlayer allows it, and a prepared idle video is started.
     */
    @Override
    public void playbackClicked() {
        VASTLog.d(TAG, "entered playPauseClicked");
        if (mediaPlayer == null) {
            VASTLog.e(TAG, "mediaPlayer is null when playPauseButton was clicked");
            return;
        }

        boolean isPlaying = mediaPlayer.isPlaying();
        VASTLog.d(TAG, "isPlaying:" + isPlaying);
        if (isPlaying) {
            pauseMediaPlayer();
            controlsView.cancelScheduledHide();
            progressView.stop();

            trackPause();
            controlsView.showPlayButton();
        } else if (pausedByUser) {
            if (tryResumeMediaPlayer()) {
                controlsView.scheduleHide();
                progressView.start();
                trackResume();
            }
            // The pause button is shown even when the resume was refused.
            controlsView.showPauseButton();
        } else if (prepared) {
            pausedByUser = false;
            mediaPlayer.start();
            controlsView.showPauseButton();
            controlsView.scheduleHide();
            progressView.start();
            trackResume();
        }
    }

    public void setCloseButtonEnabled(boolean enabled) {
        controlsView.setCloseEnabled(enabled);
    }

    public void setListener(@NonNull Listener listener) {
        this.listener = listener;
    }

    /**
     * Must run before the surface exists, because surfaceCreated returns early while vastModel or
     * its media model is null.
     */
    public void setVast(@NonNull VastModel vastModel) {
        this.vastModel = vastModel;

        // While playing, a tap shows the controls and schedules their hiding; while user-paused
        // they stay visible.
        overlayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer == null) {
                    return;
                }

                if (mediaPlayer.isPlaying()) {
                    controlsView.showControls();
                    controlsView.scheduleHide();
                } else if (pausedByUser) {
                    controlsView.showControls();
                }
            }
        });

        if (vastModel.mediaModel != null) {
            controlsView.setInfoUrl(vastModel.mediaModel.videoClickThroughUrl);
        }

        // Click-throughs from the progress view follow the same steps as infoClicked but leave the
        // controls as they are.
        progressView.setup(vastModel, new ProgressView.ProgressListener() {
            @Override
            public void onProgressFinished(@NonNull ProgressView progressView) {
                VastView.this.trackEndCardShown();
            }

            @Override
            public void onClickThrough(@NonNull String url) {
                VastView.this.pauseMediaPlayer();
                VastView.this.controlsView.cancelScheduledHide();
                VastView.this.progressView.stop();
                VastView.this.trackClickThrough();
                VastView.this.trackPause();

                if (VastView.this.listener != null) {
                    VastView.this.listener.onClick();
                }

                if (!VastView.this.processClickThroughEvent(url)) {
                    if (VastView.this.tryResumeMediaPlayer()) {
                        VastView.this.controlsView.scheduleHide();
                        VastView.this.progressView.start();
                        VastView.this.trackResume();
                    }
                }
            }
        });

        // Only a companion URL that actually opens is treated as closing the ad: it tracks close
        // and mute, notifies the host and releases the player.
        companionAdView.setup(vastModel, new CompanionAdView.CompanionAdListener() {
            @Override
            public void onCompanionClicked(@NonNull String url) {
                VastView.this.trackCompanionClick();
                if (VastView.this.listener != null) {
                    VastView.this.listener.onClick();
                }

                if (VastView.this.processClickThroughEvent(url)) {
                    if (!VastView.this.errorOccurred) {
                        VastView.this.trackClose();
                        VastView.this.trackMute();
                    }

                    if (VastView.this.listener != null) {
                        VastView.this.listener.onClosed();
                    }

                    VastView.this.cleanUpMediaPlayer();
                    VastView.this.trackPause();
                    VastView.this.controlsView.cancelScheduledHide();
                    VastView.this.progressView.stop();
                }
            }
        });

        // Created after the listeners, so none of their tracking calls can fire before the
        // controller exists.
        trackingController = new VastController(vastModel);

        // A companion-only ad skips video entirely: the close button is enabled and finish is
        // tracked at once.
        if (!vastModel.hasVideo() && vastModel.hasCompanionAd()) {
            surfaceView.setVisibility(GONE);
            endCardView.hide();
            controlsView.hideControls();
            controlsView.setCloseEnabled(true);
            progressView.complete();
            companionAdView.show();
            trackingController.trackFinish();
        } else {
            // For video ads, the surface callbacks drive player creation and teardown.
            surfaceHolder = surfaceView.getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /**
     * Called when the surface format or size changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        VASTLog.d(TAG, "entered surfaceChanged -- (SurfaceHolder callback)");
    }

    /**
     * Called immediately after the surface is first created.
     * Here we set up the video player components
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VASTLog.d(TAG, "surfaceCreated -- (SurfaceHolder callback)");
        if (vastModel == null
                || vastModel.mediaModel == null) {
            return;
        }

        try {
            mediaPlayer = new VideoPlayer();
            mediaPlayer.setListener(this);
            // Player output goes to the holder of the surface that was just created.
            mediaPlayer.setDisplay(holder);

            // The progress view and the tracking controller share this same player instance.
            progressView.setMediaPlayer(mediaPlayer);

            if (trackingController != null) {
                trackingController.setMediaPlayer(mediaPlayer);
            }
            // Reset so that play clicks and resume attempts are refused until onVideoPrepared
            // runs.
            prepared = false;

            visibilityTracker = new ViewVisibilityTracker(this);
            visibilityTracker.setListener(visibilityListener);

            VASTLog.d(TAG, "URL for media file:" + vastModel.mediaModel.mediaUrl);

            mediaPlayer.setDataSource(getContext(), Uri.parse(vastModel.mediaModel.mediaUrl));
            // The result arrives later through onVideoPrepared, which hides the card shown on the
            // next line.
            mediaPlayer.prepareAsync();

            endCardView.show();
        } catch (Exception ex) {
            VASTLog.e(TAG, ex.getMessage(), ex);
            // Any failure during setup closes the view and reports an error.
            closeWithError();
        }

        // Playback paused by the user before the surface was recreated is restored once the new
        // player is prepared.
        if (pausedByUser && tryResumeMediaPlayer()) {
            controlsView.scheduleHide();
            progressView.start();
            trackingController.trackResume();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        VASTLog.d(TAG, "entered surfaceDestroyed -- (SurfaceHolder callback)");
        // Pausing first saves the position and sets pausedByUser, so the next surfaceCreated and
        // onVideoPrepared rebuild the player and continue from that position.
        pauseMediaPlayer();
        cleanUpMediaPlayer();
        progressView.stop();
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
    }

    /**
     * The host receives onClick for the info, progress and companion click-throughs, onClosed on
     * close, onCompleted at a normal end without error, and onError after an error close.
     */
    public interface Listener {
        void onClick();

        void onClosed();

        void onCompleted();

        void onError();
    }
}
