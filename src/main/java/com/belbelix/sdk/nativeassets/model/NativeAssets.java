/*
 * Read-only model of a native ad's parts: texts, ad-choice marker, icon and main image, click
 * target, rating and VAST tag, each getter nullable when absent.
 */
package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.Nullable;

/**
 * Native Assets Model
 */
public interface NativeAssets {

    @Nullable
    String getCallToAction();

    @Nullable
    String getText();

    @Nullable
    String getTitle();

    @Nullable
    AdChoice getAdChoice();

    @Nullable
    Image getIcon();

    @Nullable
    Image getImage();

    @Nullable
    ClickUrl getClickUrl();

    @Nullable
    Rating getRating();

    @Nullable
    VastTag getVastTag();

}
