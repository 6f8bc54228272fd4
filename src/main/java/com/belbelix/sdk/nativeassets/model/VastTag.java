package com.belbelix.sdk.nativeassets.model;

import android.support.annotation.Nullable;

/**
 * Native Assets Vast Tag
 */
public interface VastTag {
    /**
     * May be null; callers must check before parsing the VAST document.
     */
    @Nullable
    String getXml();
}
