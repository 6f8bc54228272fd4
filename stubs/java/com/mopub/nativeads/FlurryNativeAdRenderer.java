package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for MoPub's renderer of Flurry native ads (MoPub is not served). No such ad comes from the
 * stand-in ad server, so it supports none and MoPubNative passes every ad on to the next renderer.
 */
public class FlurryNativeAdRenderer implements MoPubAdRenderer {
    private final FlurryViewBinder binder;

    public FlurryNativeAdRenderer(FlurryViewBinder binder) {
        this.binder = binder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        throw new UnsupportedOperationException("no Flurry native ads here");
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        throw new UnsupportedOperationException("no Flurry native ads here");
    }

    @Override
    public boolean supports(BaseNativeAd ad) {
        return false;
    }
}
