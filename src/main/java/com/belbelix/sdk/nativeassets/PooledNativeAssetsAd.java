/*
 * Delegating wrapper that links a NativeAssetsAd to the pool that holds it. Each interface method
 * forwards to the wrapped ad, except that destroy also removes this ad unit's entry from the
 * NativeAssetsAdSource. A reused instance is shared by every caller whose load matched it, so
 * state such as the callback belongs to the most recent load.
 */
package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

import java.util.Collection;

/**
 * PooledNativeAssetsAd wraps a NativeAssetsAd instance and removes it from the NativeAssetsAdSource upon
 * destruction. See {@link NativeAssetsAdSource#removeAd(String)}
 */
class PooledNativeAssetsAd implements NativeAssetsAd {

    @NonNull
    private NativeAssetsAd ad;

    @NonNull
    private NativeAssetsAdSource adSource;

    PooledNativeAssetsAd(@NonNull NativeAssetsAd ad, @NonNull NativeAssetsAdSource adSource) {
        this.ad = ad;
        this.adSource = adSource;
    }

    @Override
    public void destroy() {
        ad.destroy();

        // Runs after the wrapped ad is destroyed. Removal goes by ad unit ID rather than by
        // instance.
        adSource.removeAd(ad.getAdUnitId());
    }

    @NonNull
    @Override
    public String getAdUnitId() {
        return ad.getAdUnitId();
    }

    @Nullable
    @Override
    public NativeAssetsAdCallback getCallback() {
        return ad.getCallback();
    }

    @NonNull
    @Override
    public NativeAssetsConfig getConfig() {
        return ad.getConfig();
    }

    @NonNull
    @Override
    public Context getContext() {
        return ad.getContext();
    }

    @Override
    public boolean isReady() {
        return ad.isReady();
    }

    @Override
    public void registerAdChoiceViewForClick(@NonNull View adChoiceView) {
        ad.registerAdChoiceViewForClick(adChoiceView);
    }

    @Override
    public void registerViewForImpression(@NonNull View view) {
        ad.registerViewForImpression(view);
    }

    @Override
    public void registerViewsForClick(@NonNull Collection<View> views) {
        ad.registerViewsForClick(views);
    }

    @Override
    public void reloadAd() {
        ad.reloadAd();
    }

    @Override
    public void setCallback(@Nullable NativeAssetsAdCallback callback) {
        // The wrapped ad keeps a single callback, and the pool sets it on every load. A reused ad
        // therefore stops notifying the previous caller's callback, or drops events entirely when
        // null is passed.
        ad.setCallback(callback);
    }

    @Override
    public void unregisterViews() {
        ad.unregisterViews();
    }

}
