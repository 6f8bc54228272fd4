/*
 * Fixed banner dimensions, plus an INTERSTITIAL entry whose width and height are both -1.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;

public enum BannerSize {
    BANNER_SIZE_320x50(320, 50),
    BANNER_SIZE_728x90(728, 90),
    BANNER_SIZE_INTERSTITIAL(-1, -1),
    ;
    public final int width;
    public final int height;

    BannerSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Nullable
    public static BannerSize from(@NonNull final AdType type) {
        // Only the interstitial, video and native ad types map to a size, and all three map to
        // BANNER_SIZE_INTERSTITIAL. Any other type is logged and yields null, so the two fixed
        // sizes are never returned here.
        if (type != AdType.INTERSTITIAL && type != AdType.VIDEO && type != AdType.NATIVE) {
            Logger.debug("Empty banner size");
            return null;
        }
        return BANNER_SIZE_INTERSTITIAL;
    }
}
