/*
 * Image button that shows either an enter-fullscreen or an exit-fullscreen icon and reports taps
 * through a FullscreenListener. A click does not switch the icon; the owner must call
 * showFullscreenIcon or showExitFullscreenIcon to match the current state. It starts with the
 * enter-fullscreen icon.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.sdk.vast.R;

public class FullscreenButton extends AppCompatImageButton {

    interface FullscreenListener {
        void onClicked();
    }

    public FullscreenButton(@NonNull Context context) {
        super(context);
        showFullscreenIcon();
        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.avo_vast_fullscreen);
    }

    /**
     * Displays the fullscreen icon.
     */
    public void showFullscreenIcon() {
        // The drawable is read from resources again on every switch rather than cached.
        Resources resources = getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_ic_fullscreen_24dp));
    }

    /**
     * Displays the exit fullscreen icon.
     */
    public void showExitFullscreenIcon() {
        Resources resources = getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_ic_fullscreen_exit_24dp));
    }

    /**
     * Null removes the click handler; otherwise each call installs a new adapter, replacing any
     * earlier one.
     */
    public void setListener(@Nullable FullscreenListener listener) {
        setOnClickListener(listener == null ? null : new FullscreenClickListener(listener));
    }

    private static class FullscreenClickListener implements View.OnClickListener {
        @NonNull
        private final FullscreenListener listener;

        public FullscreenClickListener(@NonNull FullscreenListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View v) {
            listener.onClicked();
        }
    }
}
