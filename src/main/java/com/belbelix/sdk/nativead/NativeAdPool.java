/*
 * Acts as the static entry point for loading native ads by ad unit. Each load first asks a shared
 * cache for an ad on that unit that passes a validator built from the context, builder and
 * attributes. On a miss, it creates a tracked ad and stores it in the cache. In both cases, it
 * then sets the given callback and starts a reload before returning the ad, so the returned object
 * may not hold content yet.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;
import com.belbelix.sdk.nativead.validation.NativeAdValidator;

public class NativeAdPool {

    /**
     * One cache is shared by every load call in the process, so ads created for one caller can be
     * handed to a later caller with the same ad unit.
     */
    @NonNull
    private static final NativeAdCache adCache = new NativeAdCache();

    /**
     * The private constructor prevents instances; all access goes through the static load methods.
     */
    private NativeAdPool() {
    }

    /**
     * Each shorter overload forwards to the five-argument load, passing null for every omitted
     * builder, attributes or callback.
     */
    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit) {
        return load(context, adUnit, null, null, null);
    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdView.Builder builder) {
        return load(context, adUnit, builder, null, null);
    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdView.Builder builder,
                                @Nullable NativeAdView.Attributes attributes) {
        return load(context, adUnit, builder, attributes, null);
    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdView.Attributes attributes,
                                @Nullable NativeAdCallback callback) {
        return load(context, adUnit, null, attributes, callback);
    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdView.Builder builder,
                                @Nullable NativeAdCallback callback) {
        return load(context, adUnit, builder, null, callback);

    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdCallback callback) {
        return load(context, adUnit, null, null, callback);
    }

    @UiThread
    @NonNull
    public static NativeAd load(@NonNull Context context,
                                @NonNull String adUnit,
                                @Nullable NativeAdView.Builder builder,
                                @Nullable NativeAdView.Attributes attributes,
                                @Nullable NativeAdCallback callback) {
        // A null or empty ad unit throws before the cache is touched.
        if (TextUtils.isEmpty(adUnit)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // The cast relies on every entry being a TrackedNativeAd, which is the only type this
        // method puts into the cache.
        TrackedNativeAd ad = (TrackedNativeAd) adCache.get(adUnit, new NativeAdValidator(context, builder, attributes));
        if (ad == null) {
            // The last argument is true only when the builder is exactly the DynamicNativeAdView
            // builder instance; this is a reference comparison, so an equivalent builder object
            // does not count.
            ad = new TrackedNativeAd(new NativeAdImpl(context, adUnit, builder, attributes,
                    new StandaloneVisibilityChecker(), null, builder == DynamicNativeAdView.BUILDER), adCache);
            adCache.putAd(ad);
        }
        // The callback is set on every call, cache hits included, so the latest caller's callback,
        // even null, is the one passed to the ad.
        ad.setCallback(callback);
        // A reload is started for both new and cached ads.
        ad.reloadAd();
        return ad;
    }

}
