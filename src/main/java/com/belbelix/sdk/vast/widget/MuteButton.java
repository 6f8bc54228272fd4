/*
 * Image button whose selected state holds the mute flag. A click flips that state and reports the
 * new one through MuteListener. markMuted and markUnmuted set the state without notifying any
 * listener, which keeps the button in step with state changed elsewhere.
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

public class MuteButton extends AppCompatImageButton {

    interface MuteListener {
        void onMuted();

        void onUnmuted();
    }

    public MuteButton(@NonNull Context context) {
        super(context);
        Resources resources = context.getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_selector_mute));
        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.avo_vast_mute);
    }

    public void markMuted() {
        setSelected(true);
    }

    public void markUnmuted() {
        setSelected(false);
    }

    public void setListener(@Nullable MuteListener listener) {
        // Null removes the click handler; each non-null call installs a new adapter.
        setOnClickListener(listener == null ? null : new MuteClickListener(listener));
    }

    private static class MuteClickListener implements View.OnClickListener {

        @NonNull
        private final MuteListener listener;

        private MuteClickListener(@NonNull MuteListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View view) {
            // The listener is called before the state flips, so isSelected still returns the old
            // state during the callback.
            if (view.isSelected()) {
                listener.onUnmuted();
                view.setSelected(false);
            } else {
                listener.onMuted();
                view.setSelected(true);
            }
        }
    }
}
