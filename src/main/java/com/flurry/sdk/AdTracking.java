package com.flurry.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the ad tracking config (null until one is set) and codes the ad unit display types.
 */
public final class AdTracking {
    private static final String c = AdTracking.class.getSimpleName();
    private static final List<String> d = Arrays.asList("native", "stream", "banner", "interstitial");
    private static AdTracking e;
    public volatile AdTrackingConfig a;

    public static synchronized AdTracking b() {
        if (e == null) {
            e = new AdTracking();
        }
        return e;
    }

    /** The code of a display type: 1 and up for the known ones, 0 for any other or none. */
    public static int a(String displayType) {
        return d.indexOf(displayType) + 1;
    }

    /** Logs the config tracking attributes are being built from. */
    public static void a() {
        AdTrackingConfig config = b().a;
        AdLogger.log(3, c, "Tracking attributes for " + (config == null ? null : config.d()));
    }
}
