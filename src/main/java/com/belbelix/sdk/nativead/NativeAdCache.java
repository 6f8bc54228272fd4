/*
 * Narrows the AdSource store to native ads: the overridden put, remove and invalidate cast their
 * arguments to native types and hand them to the synchronized putAd and removeAd, or to destroyAd,
 * which destroys the ad.
 */
package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.AdSource;

class NativeAdCache extends AdSource {

    @Nullable
    protected synchronized TrackedNativeAd putAd(@NonNull TrackedNativeAd ad) {
        // Calls the superclass put explicitly, because put in this class calls putAd, and a plain
        // put here would recurse.
        return (TrackedNativeAd) super.put(ad);
    }

    @Nullable
    protected synchronized TrackedNativeAd removeAd(@NonNull String id) {
        return (TrackedNativeAd) super.remove(id);
    }

    protected void destroyAd(@NonNull NativeAd ad) {
        ad.destroy();
    }

    @Override
    protected void invalidate(@NonNull final Ad ad) {
        destroyAd((NativeAd) ad);
    }

    @Override
    @Nullable
    protected Ad put(@NonNull final Ad ad) {
        return putAd((TrackedNativeAd) ad);
    }

    @Override
    @Nullable
    protected Ad remove(@NonNull final String id) {
        return removeAd(id);
    }
}
