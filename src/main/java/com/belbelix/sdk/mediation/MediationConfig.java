/*
 * Describes one mediation network: whether it is available, its name and names, and an optional
 * adapter builder string for each ad format, any of which may be null.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface MediationConfig {
    boolean available();

    @NonNull
    String name();

    @NonNull
    List<String> names();

    @Nullable
    String getBannerAdapterBuilder();

    @Nullable
    String getInterstitialAdapterBuilder();

    @Nullable
    String getVideoAdapterBuilder();

    @Nullable
    String getNativeAdapterBuilder();
}
