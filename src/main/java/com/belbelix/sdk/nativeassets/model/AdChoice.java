package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Defines public model for AdChoice object.
 */
public interface AdChoice {

    /**
     * @return destination url
     */
    @NonNull
    String getClickUrl();

    /**
     * @return icon image
     */
    @NonNull
    Image getIcon();

    /**
     * @return icon caption
     */
    @Nullable
    String getIconCaption();

}
