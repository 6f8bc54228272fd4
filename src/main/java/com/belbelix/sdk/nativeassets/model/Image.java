package com.belbelix.sdk.nativeassets.model;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * Defines public model for Image object.
 */
public interface Image {

    /**
     * @return image bitmap
     */
    @Nullable
    Drawable getDrawable();

    /**
     * @return image height
     */
    int getHeight();

    /**
     * @return image url
     */
    @Nullable
    String getUrl();

    /**
     * @return image width
     */
    int getWidth();

}
