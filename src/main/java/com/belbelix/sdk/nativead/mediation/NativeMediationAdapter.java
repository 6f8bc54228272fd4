package com.belbelix.sdk.nativead.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.ImpressionOptions;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.VisibilityChecker;
import com.belbelix.sdk.nativead.NativeAdView;

/**
 * {@link MediationAdapter} for native ads: renders into a {@link NativeAdView}.
 */
public interface NativeMediationAdapter extends MediationAdapter {

    /**
     * Fills {@code adView} with the ad and starts tracking its impression.
     */
    @UiThread
    void renderAdView(@NonNull NativeAdView adView,
                      @NonNull VisibilityChecker visibilityChecker,
                      @NonNull ImpressionOptions impressionOptions);

    /**
     * The fullscreen view showing the ad was closed.
     */
    void onClose();

    /**
     * The adapter's id, one of NativeMediationAdapterRegistry's *_UNIQUE_ID.
     */
    int getUniqueId();

    /**
     * Stops tracking the views the ad was rendered into.
     */
    void clear();
}
