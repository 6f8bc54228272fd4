package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for MoPub's loaded native ad (MoPub is not served): an ad network's ad with the
 * renderer chosen for it; its first impression and first click call the ad server's trackers.
 */
public class NativeAd {
    private final BaseNativeAd baseNativeAd;
    private final MoPubAdRenderer renderer;
    private boolean impressed;
    private boolean clicked;

    NativeAd(BaseNativeAd baseNativeAd, MoPubAdRenderer renderer,
             final List<String> impressionTrackers, final List<String> clickTrackers) {
        this.baseNativeAd = baseNativeAd;
        this.renderer = renderer;
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                if (!impressed) {
                    impressed = true;
                    track(impressionTrackers);
                }
            }

            @Override
            public void onAdClicked() {
                if (!clicked) {
                    clicked = true;
                    track(clickTrackers);
                }
            }
        });
    }

    public View createAdView(Context context, ViewGroup parent) {
        return renderer.createAdView(context, parent);
    }

    public void renderAdView(View view) {
        renderer.renderAdView(view, baseNativeAd);
    }

    public void prepare(View view) {
        baseNativeAd.prepare(view);
    }

    public void clear(View view) {
        baseNativeAd.clear(view);
    }

    /**
     * Unlike MoPub's NativeAd, destroy here sets no destroyed flag, so prepare, clear and the
     * one-time impression and click trackers still work on this ad after it.
     */
    public void destroy() {
        baseNativeAd.destroy();
    }

    private static void track(final List<String> urls) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    try {
                        NativeImageHelper.download(url);
                    } catch (IOException e) {
                        // a tracker that can't be reached is not retried
                    }
                }
            }
        }, "mopub-trackers").start();
    }
}
