/*
 * Checks that a native ad being loaded still matches the context, view builder and view attributes
 * given to this validator. On a mismatch it logs a warning and rejects the ad; isValid simply
 * delegates to validate.
 */
package com.belbelix.sdk.nativead.validation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.validators.AdSourceValidator;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdView;

/**
 * AdSourceValidator implementation which uses in the process of a native ad load
 * to ensure that this ad object doesn't depended to different instances.
 */
public class NativeAdValidator implements AdSourceValidator<NativeAd> {

    @NonNull
    private final Context context;

    @Nullable
    private final NativeAdView.Builder builder;

    @Nullable
    private final NativeAdView.Attributes attributes;

    public NativeAdValidator(@NonNull Context context,
                             @Nullable NativeAdView.Builder builder,
                             @Nullable NativeAdView.Attributes attributes) {

        this.context = context;
        this.builder = builder;
        this.attributes = attributes;
    }

    @Override
    public <T1 extends NativeAd> boolean isValid(@NonNull T1 ad) {
        return validate(ad);
    }

    public boolean validate(@NonNull NativeAd ad) {
        // The context is compared by reference, so a different context instance fails even when it
        // wraps the same application.
        if (ad.getContext() != context) {
            Logger.warn("Ad is already initialized for different context."
                    + " Possible memory leak may occur.");
            return false;
        }

        // The builder is compared by identity only when both the ad and this validator have one;
        // if either is null, the check passes. An ad with no builder yet is accepted whatever
        // builder was given here.
        if (ad.getAdViewBuilder() != null && builder != null &&
                ad.getAdViewBuilder() != builder) {
            Logger.warn("Ad is already initialized with different NativeAdView.Builder.");
            return false;
        }

        // The attributes follow the same rule: they are compared only when both sides are
        // non-null, and a mismatch in identity rejects the ad.
        if (ad.getAdViewAttributes() != null && attributes != null &&
                ad.getAdViewAttributes() != attributes) {
            Logger.warn("Ad is already initialized with different NativeAdView.Attributes.");
            return false;
        }

        return true;
    }
}
