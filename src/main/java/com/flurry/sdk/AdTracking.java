package com.flurry.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the ad tracking config (null until one is set) and codes the ad unit display types.
 */
public final class AdTracking {
    private static final String TAG = AdTracking.class.getSimpleName();
    private static final List<String> DISPLAY_TYPES = Arrays.asList("native", "stream", "banner", "interstitial");
    private static AdTracking instance;
    public volatile AdTrackingConfig config;

    public static synchronized AdTracking getInstance() {
        if (instance == null) {
            instance = new AdTracking();
        }
        return instance;
    }

    /** The code of a display type: 1 and up for the known ones, 0 for any other or none. */
    public static int getDisplayTypeCode(String displayType) {
        return DISPLAY_TYPES.indexOf(displayType) + 1;
    }

    /** Logs the config tracking attributes are being built from. */
    public static void logConfig() {
        AdTrackingConfig config = getInstance().config;
        AdLogger.log(3, TAG, "Tracking attributes for " + (config == null ? null : config.getAppId()));
    }
}
