/*
 * Info-link button that stays hidden until a non-empty URL is set, and that only reports clicks
 * when it has both a URL and a listener. setInfoUrl and setListener may be called in either order.
 * Each one rebuilds the click handler from the stored URL and listener, so whichever runs last
 * installs the InfoClickListener.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belbelix.sdk.vast.R;

public class InfoButton extends AppCompatImageButton {

    interface InfoListener {
        void onInfoClicked(@NonNull String url);
    }

    @Nullable
    private String infoUrl;
    @Nullable
    private InfoButton.InfoListener listener;

    public InfoButton(@NonNull Context context) {
        super(context);
        Resources resources = context.getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_ic_error_outline_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setVisibility(View.GONE);
        setId(R.id.avo_vast_info);
    }

    public void setInfoUrl(@Nullable String url) {
        infoUrl = url;
        // A null or empty URL does not hide a button that is already visible; through setListener
        // it only removes the click handler.
        if (!TextUtils.isEmpty(infoUrl)) {
            setVisibility(View.VISIBLE);
        }
        // Re-applies the stored listener so that the click handler captures the new URL.
        setListener(listener);
    }

    public void setListener(@Nullable InfoListener listener) {
        this.listener = listener;
        if (!TextUtils.isEmpty(infoUrl) && listener != null) {
            // The URL is copied into the adapter at this point; a later setInfoUrl replaces the
            // adapter instead of changing it.
            setOnClickListener(new InfoClickListener(infoUrl, this.listener));
        } else {
            setOnClickListener(null);
        }
    }

    private static class InfoClickListener implements View.OnClickListener {
        @NonNull
        private final String infoUrl;
        @NonNull
        private final InfoButton.InfoListener listener;

        private InfoClickListener(
                @NonNull String infoUrl,
                @NonNull InfoButton.InfoListener listener
        ) {
            this.infoUrl = infoUrl;
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            listener.onInfoClicked(infoUrl);
        }
    }
}
