/*
 * Plays a VAST video ad inside a RelativeLayout that stacks a texture-backed player, a transparent
 * tap overlay, bottom-aligned media controls and a centered end card, and shows the end card when
 * playback completes or when the ad has no video. Setup is lazy: setVast only stores the model,
 * and the first onMeasure that finds no controller builds a VastController and picks the video
 * source from the media cache status: a stream URL, a cached file, or a file delivered later
 * through an EventManager subscription. Player callbacks, visibility changes and the host
 * Activity's pause flow into pausePlayback and resumePlayback, which share the pausedByView and
 * wasPlayingBeforePause flags. Playback events go to the controller and the optional Listener.
 * Fullscreen moves this view from its parent into the window's content view and back.
 */
package com.belbelix.sdk.vast.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.belbelix.sdk.vast.EventManager;
import com.belbelix.sdk.vast.EventSubscriber;
import com.belbelix.sdk.vast.R;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.VastModel;
import com.belbelix.sdk.vast.widget.tracking.FullVisibilityChecker;
import com.belbelix.sdk.vast.widget.tracking.VastVisibilityOptions;
import com.belbelix.sdk.vast.widget.tracking.ViewVisibilityTracker;
import com.belbelix.sdk.vast.widget.tracking.VisibilityChecker;

import java.io.File;
import java.io.IOException;

/**
 * View for playing the video ad and showing the endCard when video is completed.
 */
@RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NativeVastView extends RelativeLayout implements
        Application.ActivityLifecycleCallbacks,
        TextureView.SurfaceTextureListener,
        PlayerTextureView.PlayerListener,
        MediaControlsLayout.MediaControlsListener, ViewVisibilityTracker.VisibilityListener {

    @NonNull
    private final RelativeLayout overlayView;
    @NonNull
    private final PlayerTextureView playerView;
    @NonNull
    private final MediaControlsLayout controlsView;
    @NonNull
    private final EndCardView endCardView;


    /**
     * Created by setupVast on the first measure that finds a model and no controller; every notify
     * helper skips when it is null, so events before setup or after clear are dropped.
     */
    @Nullable
    private VastController controller;

    @Nullable
    private VastModel vastModel;
    @Nullable
    private Listener listener;

    /**
     * Last source handed to the player, kept so a released player can be given the same source
     * again from the surface callbacks; cleared when setting it throws.
     */
    @Nullable
    private Uri videoUri;
    /**
     * Subscription waiting for a media download in the IS_LOADING case; removed by clear and
     * destroy, or by itself once a result arrives.
     */
    @Nullable
    private EventSubscriber mediaSubscriber;

    /**
     * Content size of the prepared video, stored as 0 when the player reports none; resize derives
     * the aspect ratio from these.
     */
    protected int videoWidth;
    protected int videoHeight;

    @Nullable
    private ViewVisibilityTracker visibilityTracker;
    @NonNull
    private VisibilityChecker visibilityChecker;

    /**
     * Whether the player was playing when pausePlayback last acted; resumePlayback restarts
     * playback only when this and pausedByView are both set.
     */
    private boolean wasPlayingBeforePause;
    /**
     * The user's mute choice from the controls; starts true to match setVideoUri, which mutes
     * every new source, and fullscreen leaves it untouched so leaving fullscreen can restore it.
     */
    private boolean muted = true;

    /**
     * Set only when pausePlayback actually paused a playing video and cleared once resumePlayback
     * restarts it, so repeated hide events pause once and a video that was not playing is never
     * started by a resume.
     */
    private boolean pausedByView;

    /**
     * Last value from the visibility tracker; setVideoUri checks it to pause a source that arrives
     * while the view is hidden.
     */
    private boolean visible;

    /**
     * Whether the current run's start has been reported; resumePlayback uses it to report a start
     * that happened without one.
     */
    private boolean started;

    /**
     * Fullscreen state; the parent and layout params saved on entering are used on leaving to put
     * the view back where it was.
     */
    private boolean fullscreen;
    @Nullable
    private ViewGroup originalParent;
    @Nullable
    private ViewGroup.LayoutParams originalLayoutParams;
    protected int originalWidth;
    protected int originalHeight;

    /**
     * Installed on the original parent when entering fullscreen; releasing Back while fullscreen
     * leaves fullscreen and consumes the event, any other key is passed on.
     */
    @NonNull
    private final View.OnKeyListener fullscreenKeyListener = new OnKeyListener() {
        @Override
        public boolean onKey(@NonNull View v, int keyCode, @NonNull KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK
                    && fullscreen) {
                onFullscreenClicked();
                return true;
            }
            return false;
        }
    };

    /**
     * New instance of {@link NativeVastView}.
     *
     * @param context {@link Context}
     */
    public NativeVastView(@NonNull Context context) {
        super(context);
        // Lifecycle callbacks are registered only when the context is an Activity, and
        // onActivityDestroyed unregisters them for that same Activity.
        if (context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(this);
        }
        setId(R.id.avo_vast_native_view);

        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.BLACK);

        // Children are added in z-order: the player at the bottom, then the overlay that takes
        // taps, then the controls and the end card on top.
        playerView = new PlayerTextureView(context);
        playerView.setId(R.id.avo_vast_surface);
        playerView.setListener(this);
        playerView.setSurfaceTextureListener(this);
        addView(playerView, new LayoutParamsBuilder()
                .setHeight(LayoutParams.MATCH_PARENT).setWidth(LayoutParams.MATCH_PARENT).build());

        overlayView = new RelativeLayout(context);
        overlayView.setId(R.id.avo_vast_overlay_view);
        overlayView.setBackgroundColor(Color.TRANSPARENT);
        addView(overlayView, new LayoutParamsBuilder()
                .setHeight(LayoutParams.MATCH_PARENT).setWidth(LayoutParams.MATCH_PARENT).build());

        controlsView = new MediaControlsLayout(context);
        controlsView.setListener(this);
        // The controls stay invisible until a tap on the overlay shows them.
        controlsView.setVisibility(View.INVISIBLE);
        addView(controlsView, new LayoutParamsBuilder().setWidth(LayoutParams.MATCH_PARENT)
                .setHeight(LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM).build());

        endCardView = new EndCardView(context);
        addView(endCardView, new LayoutParamsBuilder()
                .setWidth(LayoutParams.WRAP_CONTENT).setHeight(LayoutParams.WRAP_CONTENT)
                .addRule(RelativeLayout.CENTER_IN_PARENT).build());

        // The threshold comes from the shared visibility options; every tracker created in
        // onVideoPrepared reuses this one checker.
        visibilityChecker = new FullVisibilityChecker(VastVisibilityOptions
                .getVastVisibilityOptions().minVisiblePercent);
    }

    @Override
    public void onMuteClicked(boolean mute) {
        if (mute) {
            playerView.mute();
        } else {
            playerView.unmute();
        }
        muted = mute;
    }

    @Override
    public void onReplayClicked() {
        playerView.seekTo(0);
        playerView.start();
        controlsView.scheduleHide();
        controlsView.hideReplay();
        notifyResumedController();

        // Clearing started lets the replayed run report a start again, either through
        // onVideoStarted or through the check in resumePlayback.
        started = false;
    }

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
        // set the video again if the player has been released
        if (videoUri != null && playerView.mediaPlayer == null) {
            setVideoUri(videoUri);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
        // Same reload when the surface goes away while no player exists; with no source to reload,
        // the error reaches only the listener, not the controller. Returning false tells
        // TextureView not to release the SurfaceTexture itself.
        if (videoUri != null && playerView.mediaPlayer == null) {
            setVideoUri(videoUri);
        } else if (playerView.mediaPlayer == null && listener != null) {
            listener.onError();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width,
                                            int height) { /* Empty body */ }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) { /* Empty body */ }

    @Override
    public void onVisibilityChanged(@NonNull View view, boolean visible) {
        // Stored before acting so that a later setVideoUri sees the current state.
        this.visible = visible;
        if (visible) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    @Override
    public void onMediaPlayerCreated(@NonNull VideoPlayer player) {
        // A player created before setupVast has no controller to attach to and is not attached
        // later here.
        if (controller != null) {
            controller.attachPlayer(player);
        }
    }

    @Override
    public void onVideoPrepare() {
        endCardView.hideEndCard();
        // A player left paused is resumed on re-prepare, and the resumed event is sent only when
        // resume() reports success.
        if (playerView.isPaused() && playerView.resume()) {
            notifyResumedController();
        }
    }

    @Override
    public void onVideoPrepared() {
        endCardView.hideEndCard();
        controlsView.scheduleHide();
        // Each prepare replaces the tracker; the old one is stopped first so only one tracker
        // reports to this view.
        if (visibilityTracker != null) {
            visibilityTracker.stop();
        }
        visibilityTracker = new ViewVisibilityTracker(this, visibilityChecker);
        visibilityTracker.setListener(this);

        // A null content size is stored as 0.
        videoHeight = playerView.getContentHeight() == null ? 0 : playerView.getContentHeight();
        videoWidth = playerView.getContentWidth() == null ? 0 : playerView.getContentWidth();
        playerView.updateTextureViewSize();
    }

    @Override
    public void onVideoStarted() {
        started = true;
        notifyStartedController();
        // When this view paused playback itself, only the start is reported now; the resume is
        // reported later by resumePlayback.
        if (!pausedByView) {
            notifyResumedController();
        }

        if (listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public void onError() {
        notifyErrorController();

        if (listener != null) {
            listener.onError();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // The pause is always reported and the end card and replay button always shown, but
        // completion reaches the controller and listener only if prepare did not fail.
        notifyPausedController();

        endCardView.showEndCard();
        controlsView.showReplay();

        started = false;
        if (!playerView.isPrepareFailed()) {
            notifyCompletedController();

            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    @Override
    public void onFullscreenClicked() {
        // Entering removes the view from its parent and adds it to the window's content view at
        // full size; leaving puts it back in the saved parent if that parent is still attached,
        // otherwise it is only removed from the content view.
        if (fullscreen == false) {
            fullscreen = true;
            View content = getRootView().findViewById(android.R.id.content);
            ViewParent parent = this.getParent();
            if (parent instanceof ViewGroup) {
                // The original parent and its key listener are set on the first entry only, so
                // later entries keep that first parent.
                if (originalParent == null) {
                    originalParent = ((ViewGroup) parent);
                    originalParent.setFocusableInTouchMode(true);
                    originalParent.requestFocus();
                    originalParent.setOnKeyListener(fullscreenKeyListener);
                }
                playerView.setDetachedByFullscreen(true);
                // Layout params are saved on every entry, so leaving restores the latest inline
                // size.
                originalLayoutParams = this.getLayoutParams();
                originalWidth = originalLayoutParams.width;
                originalHeight = originalLayoutParams.height;
                originalParent.removeView(this);
            }

            if (content instanceof ViewGroup) {
                this.setBackgroundColor(
                        getResources().getColor(R.color.avo_vast_fullscreen_background));
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                ((ViewGroup) content).addView(this, params);
                // Fits the player to the content view using the video's aspect ratio.
                resize();
            }
            // In fullscreen the video plays with sound and shows the exit icon, and visibility
            // events are ignored until fullscreen is left.
            hideEndCardAndResetTracker();
        } else {
            fullscreen = false;

            ViewParent parent = this.getParent();
            if (parent instanceof ViewGroup) {
                boolean resumeFullscreen = false;
                // The original parent counts as still in use only while it has a parent of its
                // own.
                if (originalParent != null && originalParent.getParent() != null) {
                    playerView.setDetachedByFullscreen(true);
                    resumeFullscreen = true;
                }
                this.setBackgroundColor(Color.TRANSPARENT);
                ((ViewGroup) parent).removeView(this);
                if (resumeFullscreen) {
                    originalParent.addView(this);
                    this.setLayoutParams(originalLayoutParams);
                }
            }
            // Reapplies the mute choice held before fullscreen, since entering fullscreen unmuted
            // the player without changing muted; it also reattaches visibility events.
            restoreMuteState();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Both attach and detach call the tracker's onPreDraw directly rather than waiting for the
        // next draw pass.
        if (visibilityTracker != null) {
            visibilityTracker.onPreDraw();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (visibilityTracker != null) {
            visibilityTracker.onPreDraw();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In fullscreen the 16:9 sizing is skipped and only the parent's specs reach
        // super.onMeasure; outside it, the layout params are changed so later layout passes
        // request the 16:9 size.
        if (!fullscreen) {
            // keep a 16:9 aspect ratio within the available space
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            int currentWidth = getMeasuredWidth();
            int currentHeight = getMeasuredHeight();

            // Without an exact width, the width is capped by, or for UNSPECIFIED replaced with,
            // the width from the previous measurement.
            if (widthMode != MeasureSpec.EXACTLY) {
                if (widthMode == MeasureSpec.AT_MOST) {
                    widthSpecSize = Math.min(widthSpecSize, currentWidth);
                } else {
                    widthSpecSize = currentWidth;
                }
            }

            // Example with width 1080: height 1080*9/16 = 607 after truncation. If 1920 of height
            // is available it fits, giving 1080x607; if only 400, the width becomes 400*16/9 =
            // 711, giving 711x400. The height size is used whatever its mode.
            int calculatedHeight = (int) (widthSpecSize * (9F / 16F));
            int calculatedWidth;
            int measuredHeight;
            int measuredWidth;
            if (heightSpecSize < calculatedHeight) {
                calculatedWidth = (int) (heightSpecSize * (16F / 9F));
                measuredHeight = heightSpecSize;
                measuredWidth = calculatedWidth;
            } else {
                calculatedHeight = (int) (widthSpecSize * (9F / 16F));
                measuredWidth = widthSpecSize;
                measuredHeight = calculatedHeight;
            }

            // Layout params are rewritten only for a change of 2 px or more, so one-pixel rounding
            // differences do not trigger another layout.
            if (Math.abs(measuredHeight - currentHeight) >= 2
                    || Math.abs(measuredWidth - currentWidth) >= 2) {
                getLayoutParams().width = measuredWidth;
                getLayoutParams().height = measuredHeight;
            }
            applyMeasuredSize(measuredWidth, measuredHeight);
        }

        // Setup is deferred to measure: the first measure after setVast builds the controller and
        // loads the media, and later measures skip it while a controller exists.
        if (controller == null && vastModel != null) {
            setupVast(vastModel);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Kept it here to override in tests.
     */
    @VisibleForTesting
    void applyMeasuredSize(int width, int height) {
        setMeasuredDimension(width, height);
    }

    public void onPause() {
        // Detaching the listener keeps visibility events from resuming playback while paused;
        // onResume reattaches it and resumes what pausePlayback paused.
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }
        pausePlayback();
    }

    public void onResume() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
        resumePlayback();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { /* Empty body */ }

    @Override
    public void onActivityStarted(Activity activity) { /* Empty body */ }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the visibility listener is reattached here; unlike onResume, playback is not
        // resumed directly.
        if (getContext().equals(activity) && visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the Activity this view was created with pauses it.
        if (getContext().equals(activity)) {
            onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) { /* Empty body */ }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* Empty body */ }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The cast holds because the context equals an Activity.
        if (getContext().equals(activity)) {
            ((Activity) getContext()).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }


    /**
     * Stops visibility tracking, releases the controller and the player and drops the listener.
     */
    public void clear() {
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
            visibilityTracker.stop();
            visibilityTracker = null;
        }

        if (controller != null) {
            controller.release();
            // With the controller gone and the model still set, the next measure runs setupVast
            // again.
            controller = null;
        }

        if (mediaSubscriber != null) {
            EventManager.getInstance().unsubscribe(mediaSubscriber);
            mediaSubscriber = null;
        }

        playerView.release();
        listener = null;
    }

    public void destroy() {
        // Closed, finished and destroyed are reported in that order, and only when prepare did not
        // fail; unlike clear, the controller and the player are kept.
        if (!(playerView.isPrepareFailed())) {
            notifyClosedController();
            notifyFinishedController();
            notifyDestroyedController();
        }

        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
            visibilityTracker.stop();
        }

        if (mediaSubscriber != null) {
            EventManager.getInstance().unsubscribe(mediaSubscriber);
            mediaSubscriber = null;
        }
    }

    public void setVast(@NonNull VastModel vastModel) {
        // Takes effect on the next measure, and only while no controller exists.
        this.vastModel = vastModel;
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    public void resize() {
        if (videoHeight != -1 && videoWidth != -1) {
            View parentView = (View) getParent();
            if (parentView == null) {
                return;
            }

            // Example: a 1920x1080 video in a 1080x1920 parent gives ratios 1.78 and 0.56; the
            // video is wider, so the height becomes 1080/1.78 = 607 and the player is 1080x607,
            // centered.
            float videoProportion = (float) videoWidth / (float) videoHeight;
            int funcWidth = parentView.getWidth();
            int funcHeight = parentView.getHeight();
            float viewProportion = (float) funcWidth / (float) funcHeight;

            if (videoProportion > viewProportion) {
                funcHeight = (int) ((float) funcWidth / videoProportion);
            } else {
                funcWidth = (int) ((float) funcHeight * videoProportion);
            }

            RelativeLayout.LayoutParams layoutParams =
                    (RelativeLayout.LayoutParams) playerView.getLayoutParams();
            // Returns early when the size is unchanged, so repeated calls do not re-layout the
            // player.
            if (layoutParams.width == funcWidth && layoutParams.height == funcHeight) {
                return;
            }

            layoutParams.width = funcWidth;
            layoutParams.height = funcHeight;
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            playerView.setLayoutParams(layoutParams);
            playerView.setScaleType(ScalableTextureView.ScaleType.CENTER_CROP);
            playerView.updateTextureViewSize();
        }
    }

    public interface Listener {
        void onClick();

        void onStarted();

        void onCompleted();

        void onError();
    }

    @NonNull
    private EventSubscriber createMediaSubscriber(@NonNull final String vastUrl) {
        // The subscriber unsubscribes itself on its first result, so it acts at most once, and
        // both outcomes are posted to the main looper.
        final VastMediaLoadingEventSubscriber subscriber = new VastMediaLoadingEventSubscriber(
                vastUrl);
        subscriber.setListener(new VastMediaLoadingEventSubscriber.Listener() {
            @Override
            public void onError(@NonNull String vastUrl, @Nullable String errorMessage) {
                // A failed download ends in onError on the main thread, which notifies the
                // controller and the listener.
                EventManager.getInstance().unsubscribe(subscriber);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        NativeVastView.this.onError();
                    }
                });
            }

            @Override
            public void onLoaded(@NonNull String vastUrl, @NonNull final String localMediaPath) {
                EventManager.getInstance().unsubscribe(subscriber);
                // Called on the EventManager's thread: the player is set up on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        setVideoUri(Uri.fromFile(new File(localMediaPath)));
                    }
                });
            }
        });
        return subscriber;
    }

    private void hideEndCardAndResetTracker() {
        // Used on entering fullscreen: detaches visibility events, plays with sound and shows the
        // exit icon, leaving the muted field as it was.
        if (visibilityTracker != null) {
            visibilityTracker.setListener(null);
        }
        playerView.unmute();
        controlsView.markUnmuted();
        controlsView.showExitFullscreenIcon();
    }

    private void restoreMuteState() {
        if (muted) {
            playerView.mute();
            controlsView.markMuted();
        } else {
            playerView.unmute();
            controlsView.markUnmuted();
        }
        controlsView.showFullscreenIcon();
        if (visibilityTracker != null) {
            visibilityTracker.setListener(this);
        }
    }

    /**
     * Each notify helper forwards one event to the controller and does nothing when there is none
     * yet.
     */
    private void notifyPausedController() {
        if (controller != null) {
            controller.notifyPaused();
        }
    }

    private void notifyResumedController() {
        if (controller != null) {
            controller.notifyResumed();
        }
    }

    private void notifyDestroyedController() {
        if (controller != null) {
            controller.notifyDestroyed();
        }
    }

    private void notifyFinishedController() {
        if (controller != null) {
            controller.notifyFinished();
        }
    }

    private void notifyPlaybackPausedController() {
        if (controller != null) {
            controller.notifyPlaybackPaused();
        }
    }

    private void notifyPlaybackResumedController() {
        if (controller != null) {
            controller.notifyPlaybackResumed();
        }
    }

    private void notifyClosedController() {
        if (controller != null) {
            controller.notifyClosed();
        }
    }

    private void notifyCompletedController() {
        if (controller != null) {
            controller.notifyCompleted();
        }
    }

    private void notifyErrorController() {
        if (controller != null) {
            controller.notifyError();
        }
    }

    private void notifyStartedController() {
        if (controller != null) {
            controller.notifyStarted();
        }
    }

    private void setupVast(@NonNull VastModel vastModel) {
        // A fresh controller starts with no remembered playing state.
        wasPlayingBeforePause = false;
        controller = new VastController(vastModel);

        // A tap shows the controls only once a player exists on an available surface and its
        // duration is known and positive.
        overlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (playerView.isAvailable() && playerView.mediaPlayer != null
                        && playerView.getDuration() > 0) {
                    controlsView.showControls();
                    controlsView.scheduleHide();
                }
            }
        });

        // An ad without video goes straight to the end card.
        if (!vastModel.hasVideo()) {
            playerView.hide();
            endCardView.showEndCard();
        } else if (vastModel.mediaModel != null) {
            controller = new VastController(vastModel);
            final CacheStatus cacheStatus = vastModel.mediaModel.cacheStatus;
            // STREAMING plays the remote URL, LOADED plays the cached file and requires its path,
            // IS_LOADING waits for the download through a subscription, and ERROR reports at once;
            // any other status leaves the view idle.
            switch (cacheStatus.status) {
                case STREAMING: {
                    setVideoUri(Uri.parse(vastModel.mediaModel.mediaUrl));
                    break;
                }
                case LOADED: {
                    if (TextUtils.isEmpty(cacheStatus.url)) {
                        throw new IllegalStateException("Cache url is empty for status LOADED");
                    }
                    setVideoUri(Uri.fromFile(new File(cacheStatus.url)));
                    break;
                }
                case IS_LOADING: {
                    // The end card stays hidden while the download is pending.
                    endCardView.hideEndCard();
                    final EventSubscriber subscriber = createMediaSubscriber(
                            vastModel.mediaModel.mediaUrl);
                    mediaSubscriber = subscriber;
                    EventManager.getInstance().subscribe(subscriber,
                            VastMediaLoadingEventSubscriber.getEventActions());
                    break;
                }
                case ERROR: {
                    controller.notifyError();
                    if (listener != null) {
                        listener.onError();
                    }
                    break;
                }
                default: {}
            }
        }
    }

    @VisibleForTesting
    void setVideoUri(@NonNull Uri videoUri) {
        try {
            // The URI is stored before the player call so the surface callbacks can retry it; on
            // IOException it is cleared, so those callbacks do not retry a source that failed.
            this.videoUri = videoUri;
            playerView.setVideoUri(videoUri);
            // Every new source starts muted, matching the initial muted state.
            playerView.mute();
            // A source set while hidden is paused at once if it is already playing.
            if (!visible) {
                pausePlayback();
            }
        } catch (IOException e) {
            this.videoUri = null;
            onError();
        }
    }

    void pausePlayback() {
        // Example: hidden while playing sets wasPlayingBeforePause and pausedByView and pauses; a
        // second hide does nothing; becoming visible resumes and clears pausedByView. Hidden while
        // not playing sets neither, so the next resume leaves the player alone.
        if (!pausedByView) {
            wasPlayingBeforePause = playerView.isPlaying();
            if (wasPlayingBeforePause) {
                pausedByView = true;

                playerView.pause();

                notifyPausedController();
                notifyPlaybackPausedController();
            }
        }
    }

    void resumePlayback() {
        if (!started && playerView.isPlaying()) {
            // playing, but the start has not been reported yet
            onVideoStarted();
        }
        // If the player refuses to resume, pausedByView stays set so a later call can try again.
        if (pausedByView && wasPlayingBeforePause) {
            if (playerView.resume()) {
                pausedByView = false;

                notifyResumedController();
                notifyPlaybackResumedController();
            }
        }
    }
}
