/*
 * Builds the close icon button that ControlsLayout places at its bottom right. The constructor
 * sets a transparent, padding-free look, crop scaling and a fixed view id, and the owning layout
 * attaches the click handling.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageButton;
import android.widget.ImageView;

import com.belbelix.sdk.vast.R;

public class CloseButton extends AppCompatImageButton {

    public CloseButton(@NonNull Context context) {
        super(context);

        Resources resources = context.getResources();
        setImageDrawable(resources.getDrawable(R.drawable.avo_vast_ic_highlight_off_24dp));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setPadding(0, 0, 0, 0);
        setBackgroundColor(Color.TRANSPARENT);
        setId(R.id.avo_vast_close);
    }
}
