package com.belbelix.sdk.nativead.video.listener;

import android.support.annotation.NonNull;

import com.belbelix.sdk.nativeassets.model.AdData;

/**
 * Takes the ad data after its video was cached, or after caching failed.
 */
public interface CacheStatusLoader {

    /**
     * The video was cached; {@code adData} carries the cache status.
     */
    void setAdData(@NonNull AdData adData);

    /**
     * The video could not be cached: the ad goes on without it.
     */
    void setAdDataWithoutVideo(@NonNull AdData adData);
}
