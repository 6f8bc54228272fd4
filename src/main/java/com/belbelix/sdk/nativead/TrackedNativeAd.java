/*
 * Wraps a NativeAdImpl so it can be used both as a NativeAd and as an activity pause and resume
 * callback, passing each call straight to the wrapped ad. The one addition is in destroy, which
 * also asks the NativeAdCache to remove the ad by its ad unit ID.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.ActivityPausedCallback;
import com.belbelix.sdk.base.ActivityResumedCallback;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

class TrackedNativeAd implements ActivityPausedCallback, ActivityResumedCallback, NativeAd {

    @NonNull
    private final NativeAdImpl ad;

    @NonNull
    private final NativeAdCache tracker;

    /**
     * Both references are fixed for the life of the wrapper, which holds no other state.
     */
    TrackedNativeAd(@NonNull NativeAdImpl ad, @NonNull NativeAdCache tracker) {
        this.ad = ad;
        this.tracker = tracker;
    }

    @Override
    public void onActivityPaused() {
        ad.onActivityPaused();
    }

    @Override
    public void onActivityResumed() {
        ad.onActivityResumed();
    }

    @Override
    public void setCallback(@Nullable NativeAdCallback nativeAdCallback) {
        ad.setCallback(nativeAdCallback);
    }

    @Nullable
    @Override
    public NativeAdCallback getCallback() {
        return ad.getCallback();
    }

    @Nullable
    @Override
    public NativeAdView.Attributes getAdViewAttributes() {
        return ad.getAdViewAttributes();
    }

    @Nullable
    @Override
    public NativeAdView.Builder getAdViewBuilder() {
        return ad.getAdViewBuilder();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void destroy() {
        // The ad is destroyed first, and removal is keyed by the ad unit ID, which is read from
        // the ad after it has been destroyed.
        ad.destroy();
        tracker.removeAd(ad.getAdUnitId());
    }

    @Nullable
    @Override
    public NativeAdView renderAdView() {
        return ad.renderAdView();
    }

    @Override
    public void renderAdView(@NonNull NativeAdView nativeAdView) {
        ad.renderAdView(nativeAdView);
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @NonNull
    @Override
    public Context getContext() {
        return ad.getContext();
    }
}
