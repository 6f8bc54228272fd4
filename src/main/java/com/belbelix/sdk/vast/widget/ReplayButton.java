/*
 * Replay button that starts GONE and reports taps through ReplayListener.
 * MediaControlsLayout.showReplay makes it VISIBLE and hideReplay makes it INVISIBLE, so once first
 * shown it keeps its layout space.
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

public class ReplayButton extends AppCompatImageButton {

    interface ReplayListener {
        void onReplayClicked();
    }

    public ReplayButton(@NonNull Context context) {
        super(context);
        // GONE here means the button takes no space until showReplay first reveals it.
        setVisibility(View.GONE);
        Resources resources = context.getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_ic_replay_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.avo_vast_replay);
    }

    public void setListener(@Nullable ReplayListener listener) {
        // Null removes the click handler; each non-null call installs a new adapter, replacing any
        // earlier one.
        setOnClickListener(listener == null ? null : new ReplayButton.ReplayClickListener(listener));
    }

    private static class ReplayClickListener implements View.OnClickListener {
        @NonNull
        private final ReplayListener listener;

        private ReplayClickListener(@NonNull ReplayButton.ReplayListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(@NonNull View v) {
            listener.onReplayClicked();
        }
    }
}
