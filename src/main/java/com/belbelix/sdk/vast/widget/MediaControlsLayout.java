/*
 * Bottom bar holding mute, replay and fullscreen buttons; it sizes and positions them on every
 * measure pass and forwards their clicks to one MediaControlsListener. onMeasure derives a button
 * size from the smaller measured dimension, clamped in dp, then centres mute and anchors
 * fullscreen to its right and replay to its left. Show and hide act on the whole layout, with a
 * 3-second auto-hide queued on a main-thread Handler shared by all instances. scheduleHide cancels
 * any pending hide first, so each instance has at most one outstanding.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.RelativeLayout;

public class MediaControlsLayout extends RelativeLayout {
    interface MediaControlsListener {
        void onMuteClicked(boolean muted);

        void onFullscreenClicked();

        void onReplayClicked();
    }

    @NonNull
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @NonNull
    private final MuteButton muteButton;
    @NonNull
    private final FullscreenButton fullscreenButton;
    @NonNull
    private final ReplayButton replayButton;
    @Nullable
    private Runnable hideRunnable;

    public MediaControlsLayout(@NonNull Context context) {
        super(context);

        // init views
        muteButton = new MuteButton(context);
        // Mute starts selected, so the first tap reports onMuteClicked(false).
        muteButton.markMuted();
        // addView supplies RelativeLayout's default LayoutParams, which is what makes the cast in
        // layoutButton hold.
        addView(muteButton);
        replayButton = new ReplayButton(context);
        addView(replayButton);
        fullscreenButton = new FullscreenButton(context);
        addView(fullscreenButton);
    }

    /**
     * Converts to dp by dividing by the integer density, clamps to 48..96, then converts back.
     * Example: a 1080 px side at density 3 gives 1080/6/3 = 60 dp, so 180 px; a 360 px side gives
     * 20 dp, which is raised to 48 and returned as 144 px.
     */
    private int computeButtonSize(int parentSize) {
        final int min = 48;
        final int max = 96;
        final int factor = 6;

        // Density is truncated to an int and kept at least 1, so 1.5 counts as 1 and the division
        // never divides by zero.
        int density = Math.max(1, (int) getResources().getDisplayMetrics().density);
        int size = (parentSize / factor / density);

        if (size < min) {
            size = min;
        } else if (size > max) {
            size = max;
        }

        return size * density;
    }

    private void layoutButton(
            int width,
            @NonNull AppCompatImageButton button,
            int size,
            int rule,
            int anchorId
    ) {
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) button.getLayoutParams();
        params.height = size;
        params.width = size;
        // For CENTER_HORIZONTAL the anchor -1 equals RelativeLayout.TRUE, which that verb expects.
        params.addRule(rule, anchorId);
        params.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        // Spare width after three buttons, split into one share per button, with half of each
        // share on either side. Example: width 1080 and size 180 give margin 180, so each button
        // gets 90 px left and right. When the buttons overflow, no margins are set and any earlier
        // ones stay.
        int margin = (width - size * 3) / 3;

        if (margin > 0) {
            params.setMargins(margin / 2, 0, margin / 2, 0);
        }

        button.setLayoutParams(params);
    }

    /**
     * Limits each button to 48..96 dp using the truncated density, without the floor of 1 that
     * computeButtonSize applies.
     */
    private void setLimitSizes(@NonNull AppCompatImageButton button) {
        int density = (int) getResources().getDisplayMetrics().density;
        button.setMaxWidth(96 * density);
        button.setMaxHeight(96 * density);
        button.setMinimumHeight(48 * density);
        button.setMinimumWidth(48 * density);
    }

    void showControls() {
        setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the layout's space reserved while hidden.
     */
    void hideControls() {
        setVisibility(View.INVISIBLE);
    }

    /**
     * Also reveals the whole layout, since the replay button cannot show inside a hidden parent.
     */
    void showReplay() {
        showControls();
        replayButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides only the replay button; the layout's own visibility is left unchanged.
     */
    void hideReplay() {
        replayButton.setVisibility(View.INVISIBLE);
    }

    void markMuted() {
        muteButton.markMuted();
    }

    void markUnmuted() {
        muteButton.markUnmuted();
    }

    public void showFullscreenIcon() {
        fullscreenButton.showFullscreenIcon();
    }

    public void showExitFullscreenIcon() {
        fullscreenButton.showExitFullscreenIcon();
    }

    /**
     * Cancelling first restarts the 3000 ms countdown on repeated calls instead of queuing several
     * hides.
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

    void cancelScheduledHide() {
        if (hideRunnable != null) {
            mainHandler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Spec sizes are used whatever the mode, so a size of 0 yields the 48 dp minimum button.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int smaller = Math.min(width, height);
        int buttonSize = computeButtonSize(smaller);

        // Params are rewritten on every measure pass before super measures the children, so button
        // sizes track the current spec.
        setLimitSizes(muteButton);
        setLimitSizes(fullscreenButton);
        setLimitSizes(replayButton);

        layoutButton(width, muteButton, buttonSize, RelativeLayout.CENTER_HORIZONTAL, -1);
        // Fullscreen and replay anchor to the mute button's id, set in its constructor, so the row
        // lines up around the centred mute button.
        layoutButton(width, fullscreenButton, buttonSize, RelativeLayout.RIGHT_OF, muteButton.getId());
        layoutButton(width, replayButton, buttonSize, RelativeLayout.LEFT_OF, muteButton.getId());

        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * A null listener detaches all three buttons; otherwise each button gets its own forwarding
     * adapter.
     */
    void setListener(@Nullable MediaControlsListener listener) {
        if (listener != null) {
            muteButton.setListener(new MuteForwarder(listener));
            fullscreenButton.setListener(new FullscreenForwarder(listener));
            replayButton.setListener(new ReplayForwarder(listener));
        } else {
            muteButton.setListener(null);
            fullscreenButton.setListener(null);
            replayButton.setListener(null);
        }
    }

    /**
     * Folds the two toggle callbacks into one boolean: true after switching to muted, false after
     * unmuting.
     */
    private static class MuteForwarder implements MuteButton.MuteListener {
        @NonNull
        private final MediaControlsListener listener;

        private MuteForwarder(@NonNull MediaControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMuted() {
            listener.onMuteClicked(true);
        }

        @Override
        public void onUnmuted() {
            listener.onMuteClicked(false);
        }
    }

    private static class FullscreenForwarder implements FullscreenButton.FullscreenListener {
        @NonNull
        private final MediaControlsListener listener;

        private FullscreenForwarder(@NonNull MediaControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClicked() {
            listener.onFullscreenClicked();
        }
    }

    private static class ReplayForwarder implements ReplayButton.ReplayListener {
        @NonNull
        private final MediaControlsListener listener;

        private ReplayForwarder(@NonNull MediaControlsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReplayClicked() {
            listener.onReplayClicked();
        }
    }
}
