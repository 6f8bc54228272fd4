package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for MoPub's renderer of MoPub native video ads (MoPub is not served). No such ad comes from the
 * stand-in ad server, so it supports none and MoPubNative passes every ad on to the next renderer.
 */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
    private final MediaViewBinder binder;

    public MoPubVideoNativeAdRenderer(MediaViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        throw new UnsupportedOperationException("no MoPub native video ads here");
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        throw new UnsupportedOperationException("no MoPub native video ads here");
    }

    @Override
    public boolean supports(BaseNativeAd ad) {
        return false;
    }
}
