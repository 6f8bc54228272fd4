package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.Nullable;

/**
 * Defines public model for ClickUrl object.
 */
public interface ClickUrl {

    /**
     * @return destination url
     */
    @Nullable
    String getDestinationUrl();

    /**
     * @return fallback url
     */
    @Nullable
    String getFallbackUrl();

}
