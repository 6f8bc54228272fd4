/*
 * Loads one native ad for a MoPub custom-event slot through AppnextMoPubAPI and reports the result
 * to the CustomEventNativeListener. loadNativeAd checks the placement ID in serverExtras, builds
 * the API with a click handler and impression tracker, registers listeners, and then sends one
 * request built from the other serverExtras. The answer arrives in onAdsLoaded or onError. A hit
 * pre-caches its images before it is wrapped in AppnextMoPubCustomNativeAd, and each failure path
 * reports a NativeErrorCode.
 */
package com.appnext.sdk.adapters.mopub.nativeads;

import android.content.Context;
import android.support.annotation.NonNull;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;
import com.appnext.appnextsdk.API.BannerCapStore;
import com.mopub.nativeads.CustomEventNative;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeImageHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppnextMoPubCustomEventNative extends CustomEventNative {

    /**
     * Key to retrieve placement ID value from the serverExtras map object.
     */
    private static final String PLACEMENT_ID_KEY = "AppnextPlacementId";

    /**
     * Key to retrieve creative-type value from the serverExtras map object.
     */
    private static final String CREATIVE_TYPE_KEY = "AppnextCreativeType";

    /**
     * Key to retrieve category value from the serverExtras map object.
     */
    private static final String CATEGORIES_KEY = "AppnextCategories";

    /**
     * Key to retrieve postback value from the serverExtras map object.
     */
    private static final String POSTBACK_KEY = "AppnextPostback";

    /**
     * Key to retrieve minimum video length value from the serverExtras map object.
     */
    private static final String MIN_VIDEO_LEN_KEY = "AppnextMinVideoLen";

    /**
     * Key to retrieve maximum video length value from the serverExtras map object.
     */
    private static final String MAX_VIDEO_LEN_KEY = "AppnextMaxVideoLen";

    /**
     * Checks the placement ID value. The ID must be non-empty string.
     *
     * @param serverExtras map object of server extras.
     * @return true if parameters pass the validation, false otherwise.
     */
    private boolean extrasAreValid(final Map<String, String> serverExtras) {
        // An absent key gives null from get, so both a missing and an empty value fail, and a
        // placement ID of at least one character is required.
        final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
        return (placementId != null && placementId.length() > 0);
    }

    @Override
    protected void loadNativeAd(@NonNull final Context context,
                                @NonNull final CustomEventNativeListener customEventNativeListener,
                                @NonNull final Map<String, Object> localExtras,
                                @NonNull final Map<String, String> serverExtras) {
        try {

            // A bad configuration is reported before any API object exists, and the method returns
            // without loading.
            if (!extrasAreValid(serverExtras)) {
                customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                return;
            }

            final String placementId = serverExtras.get(PLACEMENT_ID_KEY);
            final AppnextMoPubAPI api = new AppnextMoPubAPI(context, placementId);
            // The click handler and impression tracker are created once here and handed to the ad
            // object built on success, which registers its views with them.
            final NativeClickHandler nativeClickHandler = new NativeClickHandler(context);
            final ImpressionTracker impressionTracker = new ImpressionTracker(context);
            api.setAdListener(new AppnextAPI.AppnextAdListener() {
                @Override
                public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                    // A null or empty list counts as no fill. Only the first ad is used, which
                    // matches the request count of 1 set below.
                    if (ads == null || ads.size() == 0) {
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                        return;
                    }
                    final AppnextAd appnextAd = ads.get(0);
                    if (appnextAd == null) {
                        customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                        return;
                    }
                    // Collects the wide image first and then the image URL, skipping nulls. For
                    // example, an ad with only getImageURL gives a one-element list.
                    final List<String> imageUrls = new ArrayList<>();
                    final String wideImageURL = appnextAd.getWideImageURL();
                    if (wideImageURL != null) {
                        imageUrls.add(wideImageURL);
                    }
                    final String imageURL = appnextAd.getImageURL();
                    if (imageURL != null) {
                        imageUrls.add(imageURL);
                    }
                    // With no URLs there is nothing to pre-cache, so the ad is delivered at once.
                    // Both branches record the banner ID before onNativeAdLoaded and pass true, so
                    // impressions go through the ImpressionTracker.
                    if (imageUrls.size() == 0) {
                        BannerCapStore.getInstance().recordShown(appnextAd.getBannerID());
                        customEventNativeListener.onNativeAdLoaded(new AppnextMoPubCustomNativeAd(impressionTracker, nativeClickHandler, appnextAd, placementId, true));
                    } else {
                        // Delivery waits until the images are cached. A cache failure forwards the
                        // helper's own error code, and in that case the banner ID is not recorded.
                        NativeImageHelper.preCacheImages(context, imageUrls, new NativeImageHelper.ImageListener() {
                            @Override
                            public void onImagesCached() {
                                BannerCapStore.getInstance().recordShown(appnextAd.getBannerID());
                                customEventNativeListener.onNativeAdLoaded(new AppnextMoPubCustomNativeAd(impressionTracker, nativeClickHandler, appnextAd, placementId, true));
                            }

                            @Override
                            public void onImagesFailedToCache(NativeErrorCode errorCode) {
                                customEventNativeListener.onNativeAdFailed(errorCode);
                            }
                        });
                    }
                }

                @Override
                public void onError(String error) {
                    // Known SDK error strings map to MoPub codes by exact match. Any other text,
                    // for example "Timeout", becomes UNSPECIFIED.
                    switch (error) {
                        case "No ads":
                            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NETWORK_NO_FILL);
                            break;
                        case "No internet connection":
                            customEventNativeListener.onNativeAdFailed(NativeErrorCode.CONNECTION_ERROR);
                            break;
                        case "Failed parsing response":
                            customEventNativeListener.onNativeAdFailed(NativeErrorCode.INVALID_RESPONSE);
                            break;
                        default:
                            customEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
                            break;
                    }
                }
            });
            // The opened listener is empty, so store-open events and their errors are ignored
            // here.
            api.setOnAdOpenedListener(new AppnextAPI.OnAdOpened() {
                @Override
                public void storeOpened() {

                }

                @Override
                public void onError(String error) {

                }
            });
            // Creative type is optional, and any failure while setting it is swallowed so that the
            // load still goes ahead.
            try {
                api.setCreativeType(serverExtras.get(CREATIVE_TYPE_KEY));
            } catch (Throwable e) { /* ignore */ }
            int minVideoLenght;
            // A missing or non-numeric value falls back to 0, because parseInt throws on null and
            // on text such as "10s". The maximum below follows the same rule.
            try {
                minVideoLenght = Integer.parseInt(serverExtras.get(MIN_VIDEO_LEN_KEY));
            } catch (Throwable e) {
                minVideoLenght = 0;
            }
            int maxVideoLenght;
            try {
                maxVideoLenght = Integer.parseInt(serverExtras.get(MAX_VIDEO_LEN_KEY));
            } catch (Throwable e) {
                maxVideoLenght = 0;
            }
            // Category and postback are null when their keys are absent, and count is fixed at 1.
            final AppnextAdRequest request = new AppnextAdRequest();
            request.setCategory(serverExtras.get(CATEGORIES_KEY))
                    .setPostback(serverExtras.get(POSTBACK_KEY))
                    .setMinVideoLength(minVideoLenght)
                    .setMaxVideoLength(maxVideoLenght)
                    .setCount(1);
            // Starts the load. Results reach the AppnextAdListener registered above.
            api.loadAds(request);

        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is caught before Throwable so that it maps to a
            // configuration error. Anything else thrown in this block becomes UNSPECIFIED.
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
        } catch (Throwable e) {
            customEventNativeListener.onNativeAdFailed(NativeErrorCode.UNSPECIFIED);
        }

    }

}
