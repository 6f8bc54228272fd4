/*
 * Lays out play/pause, close and info buttons along the bottom edge of a RelativeLayout and routes
 * their clicks to one ControlsListener. Button size and side padding come from the smaller display
 * dimension read once in the constructor, so they do not follow later rotation or resizing.
 * Visibility is driven from outside through showControls, hideControls and a 3-second auto-hide.
 * scheduleHide posts that hide on a main-thread Handler shared by all instances and cancels any
 * pending hide first, so each instance has at most one hide queued.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class ControlsLayout extends RelativeLayout {

    interface ControlsListener {
        void playbackClicked();

        void closeClicked();

        void infoClicked(@NonNull String url);
    }

    /**
     * Static and bound to the main Looper, so the delayed hide runs on the UI thread where view
     * visibility may be changed.
     */
    @NonNull
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NonNull
    private final PlayPauseButton playPauseButton;
    @NonNull
    private final CloseButton closeButton;
    @NonNull
    private final InfoButton infoButton;
    /**
     * Pending auto-hide task, or null when none is queued; it is kept so that it can be removed
     * from the Handler.
     */
    @Nullable
    private Runnable hideRunnable;

    public ControlsLayout(@NonNull Context context) {
        super(context);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: on a 1080x1920 display min is 1080, giving 108 px side padding and 162 px
        // square buttons.
        int min = Math.min(metrics.widthPixels, metrics.heightPixels);
        int padding = (int) (min * 0.1);
        int size = (int) (min * 0.15);

        playPauseButton = new PlayPauseButton(context);
        addView(
                playPauseButton,
                new LayoutParamsBuilder()
                        .setWidth(size)
                        .setHeight(size)
                        .addRule(ALIGN_PARENT_LEFT)
                        .addRule(ALIGN_PARENT_BOTTOM)
                        .build()
        );

        closeButton = new CloseButton(context);
        addView(
                closeButton,
                new LayoutParamsBuilder()
                        .setWidth(size)
                        .setHeight(size)
                        .addRule(ALIGN_PARENT_RIGHT)
                        .addRule(ALIGN_PARENT_BOTTOM)
                        .build()
        );

        infoButton = new InfoButton(context);
        addView(
                infoButton,
                new LayoutParamsBuilder()
                        .setWidth(size)
                        .setHeight(size)
                        .addRule(CENTER_HORIZONTAL)
                        .addRule(ALIGN_PARENT_BOTTOM)
                        .build()
        );

        // Only left and right padding is set, so the corner buttons move inward while every button
        // stays flush with the bottom edge.
        setPadding(padding, 0, padding, 0);
    }

    /**
     * Displays the play button.
     */
    public void showPlayButton() {
        playPauseButton.showPlayIcon();
    }

    /**
     * Displays the pause button.
     */
    public void showPauseButton() {
        playPauseButton.showPauseIcon();
    }

    /**
     * Makes all three buttons visible, including the close and info buttons even if
     * setCloseEnabled(false) or a missing info URL had left them hidden.
     */
    void showControls() {
        playPauseButton.setVisibility(View.VISIBLE);
        infoButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden buttons take no space in the layout.
     */
    void hideControls() {
        playPauseButton.setVisibility(View.GONE);
        infoButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Cancelling first replaces an earlier pending hide, so repeated calls restart the 3000 ms
     * countdown instead of stacking hides.
     */
    void scheduleHide() {
        cancelScheduledHide();
        hideRunnable = new Runnable() {

            @Override
            public void run() {
                hideControls();
            }
        };
        mainHandler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Does nothing when no hide is pending.
     */
    void cancelScheduledHide() {
        if (hideRunnable != null) {
            mainHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    /**
     * Displays the close button if enabled, otherwise hides it.
     */
    public void setCloseEnabled(boolean enabled) {
        closeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setInfoUrl(String url) {
        infoButton.setInfoUrl(url);
    }

    /**
     * A null listener detaches all three handlers; otherwise each button gets its own adapter
     * forwarding to the same listener.
     */
    public void setListener(@Nullable ControlsListener listener) {
        if (listener != null) {
            playPauseButton.setOnClickListener(new PlaybackClickListener(listener));
            closeButton.setOnClickListener(new CloseClickListener(listener));
            // InfoButton stores this adapter and only becomes clickable once it also holds a
            // non-empty URL.
            infoButton.setListener(new ControlsInfoListener(listener));
        } else {
            playPauseButton.setOnClickListener(null);
            closeButton.setOnClickListener(null);
            infoButton.setListener(null);
        }
    }

    /**
     * Turns a plain View click into the matching ControlsListener callback; static, so it holds no
     * reference to the layout.
     */
    private static class PlaybackClickListener implements View.OnClickListener {
        @NonNull
        private final ControlsListener listener;

        private PlaybackClickListener(@NonNull ControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.playbackClicked();
        }
    }

    private static class CloseClickListener implements View.OnClickListener {
        @NonNull
        private final ControlsListener listener;

        private CloseClickListener(@NonNull ControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.closeClicked();
        }
    }

    /**
     * Forwards the URL that InfoButton captured when it built its click handler.
     */
    private static class ControlsInfoListener implements InfoButton.InfoListener {
        @NonNull
        private final ControlsListener listener;

        private ControlsInfoListener(@NonNull ControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onInfoClicked(@NonNull String url) {
            listener.infoClicked(url);
        }
    }
}
