package com.flurry.sdk;

import java.util.Arrays;
import java.util.List;

/**
 * Holds the ad tracking config (null until one is set) and codes the ad unit display types.
 */
public final class oi {
    private static final String c = oi.class.getSimpleName();
    private static final List<String> d = Arrays.asList("native", "stream", "banner", "interstitial");
    private static oi e;
    public volatile oo a;

    public static synchronized oi b() {
        if (e == null) {
            e = new oi();
        }
        return e;
    }

    /** The code of a display type: 1 and up for the known ones, 0 for any other or none. */
    public static int a(String displayType) {
        return d.indexOf(displayType) + 1;
    }

    /** Logs the config tracking attributes are being built from. */
    public static void a() {
        oo config = b().a;
        AdLogger.a(3, c, "Tracking attributes for " + (config == null ? null : config.d()));
    }
}
