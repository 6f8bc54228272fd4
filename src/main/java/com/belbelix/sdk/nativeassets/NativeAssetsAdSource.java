/*
 * Pool of native ads keyed by ad unit ID, built on AdSource. put and remove are routed to addAd
 * and removeAd, which hold this object's lock around the base call. An ad that the base class
 * invalidates is destroyed.
 */
package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.AdSource;

/**
 * A pool of {@link PooledNativeAssetsAd} instances
 */
class NativeAssetsAdSource extends AdSource {

    @Nullable
    public PooledNativeAssetsAd addAd(@NonNull PooledNativeAssetsAd nativeAssetsAd) {
        synchronized (this) {
            return (PooledNativeAssetsAd) super.put(nativeAssetsAd);
        }
    }

    @Nullable
    public PooledNativeAssetsAd removeAd(@NonNull String adUnitId) {
        synchronized (this) {
            return (PooledNativeAssetsAd) super.remove(adUnitId);
        }
    }

    protected void destroyAd(@NonNull NativeAssetsAd ad) {
        // Destroying a PooledNativeAssetsAd also calls removeAd on its source, so eviction and
        // removal meet here.
        ad.destroy();
    }

    @Override
    protected void invalidate(@NonNull Ad ad) {
        destroyAd((NativeAssetsAd) ad);
    }

    @Nullable
    @Override
    public Ad put(@NonNull Ad ad) {
        // The cast means only PooledNativeAssetsAd instances can be stored; any other Ad throws
        // ClassCastException.
        return addAd((PooledNativeAssetsAd) ad);
    }

    @Nullable
    @Override
    public Ad remove(@NonNull String adId) {
        return removeAd(adId);
    }
}
