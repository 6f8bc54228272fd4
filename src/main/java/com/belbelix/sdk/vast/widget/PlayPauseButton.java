/*
 * Image button that swaps between play and pause drawables loaded once in the constructor. It
 * starts showing the pause icon, and the owner chooses the icon through showPlayIcon and
 * showPauseIcon.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageButton;

import com.belbelix.sdk.vast.R;

public class PlayPauseButton extends AppCompatImageButton {

    @Nullable
    private final Drawable pauseDrawable;
    @Nullable
    private final Drawable playDrawable;

    public PlayPauseButton(@NonNull Context context) {
        super(context);

        Resources resources = getResources();
        // Both drawables are loaded up front, so switching icons reuses the same Drawable objects
        // instead of reading resources each time.
        pauseDrawable = resources.getDrawable(R.drawable.avo_vast_ic_pause_circle_outline_24dp);
        playDrawable = resources.getDrawable(R.drawable.avo_vast_ic_play_circle_outline_24dp);

        setEnabled(true);
        setPadding(0, 0, 0, 0);
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundColor(Color.TRANSPARENT);
        setImageDrawable(pauseDrawable);
        setId(R.id.avo_vast_play_pause);
    }

    /**
     * Displays the play icon.
     */
    public void showPlayIcon() {
        setImageDrawable(playDrawable);
    }

    /**
     * Displays the pause icon.
     */
    public void showPauseIcon() {
        setImageDrawable(pauseDrawable);
    }
}
