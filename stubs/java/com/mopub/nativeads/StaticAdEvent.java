package com.mopub.nativeads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MoPub's own static native ad type (MoPub is not served): the ad server's answer
 * carries the assets in its server extras (title, text, ctatext, iconimage, mainimage, starrating,
 * clk: the click destination). The images are cached before the ad counts as loaded.
 */
class StaticAdEvent extends CustomEventNative {

    @Override
    protected void loadNativeAd(Context context, final CustomEventNativeListener listener,
                                Map<String, Object> localExtras, Map<String, String> serverExtras) {
        final Ad ad = new Ad(context, serverExtras.get("clk"));
        ad.setTitle(serverExtras.get("title"));
        ad.setText(serverExtras.get("text"));
        ad.setCallToAction(serverExtras.get("ctatext"));
        ad.setIconImageUrl(serverExtras.get("iconimage"));
        ad.setMainImageUrl(serverExtras.get("mainimage"));
        if (serverExtras.get("starrating") != null) {
            try {
                ad.setStarRating(Double.valueOf(serverExtras.get("starrating")));
            } catch (NumberFormatException e) {
                listener.onNativeAdFailed(NativeErrorCode.INVALID_RESPONSE);
                return;
            }
        }
        List<String> images = new ArrayList<>();
        for (String url : new String[]{ad.getIconImageUrl(), ad.getMainImageUrl()}) {
            if (url != null) {
                images.add(url);
            }
        }
        if (images.isEmpty()) {
            listener.onNativeAdLoaded(ad);
            return;
        }
        NativeImageHelper.preCacheImages(context, images, new NativeImageHelper.ImageListener() {
            @Override
            public void onImagesCached() {
                listener.onNativeAdLoaded(ad);
            }

            @Override
            public void onImagesFailedToCache(NativeErrorCode errorCode) {
                listener.onNativeAdFailed(errorCode);
            }
        });
    }

    /**
     * Ad keeps StaticNativeAd's empty destroy, so its ImpressionTracker is never destroyed,
     * whereas MoPub's static native ad destroys its tracker when the ad is destroyed.
     */
    static class Ad extends StaticNativeAd {
        private final Context context;
        private final String clickDestination;
        private final ImpressionTracker impressionTracker;
        private final NativeClickHandler clickHandler;

        Ad(Context context, String clickDestination) {
            this.context = context;
            this.clickDestination = clickDestination;
            impressionTracker = new ImpressionTracker(context);
            clickHandler = new NativeClickHandler(context);
        }

        @Override
        public void prepare(View view) {
            impressionTracker.addView(view, this);
            clickHandler.setOnClickListener(view, this);
        }

        @Override
        public void clear(View view) {
            impressionTracker.removeView(view);
            clickHandler.clearOnClickListener(view);
        }

        @Override
        public void recordImpression(View view) {
            setImpressionRecorded();
            notifyAdImpressed();
        }

        /**
         * The destination goes straight into an ACTION_VIEW intent here, whereas MoPub's static ad
         * passes it to NativeClickHandler.openClickDestinationUrl, which resolves redirects first.
         */
        @Override
        public void handleClick(View view) {
            notifyAdClicked();
            if (clickDestination != null) {
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickDestination))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    // nothing on the device opens the destination
                }
            }
        }
    }
}
