/*
 * Converts ad style strings into integer type codes, and offers a lazily created shared instance
 * that holds a public ad config.
 */
package com.flurry.sdk;

public class AdTypeHelper {
    private static final String TAG = AdTypeHelper.class.getName();
    private static AdTypeHelper instance = null;
    public AdConfig config;

    private AdTypeHelper() {
    }

    public static int getDefaultType() {
        return 0;
    }

    /**
     * Matching is exact and case-sensitive. For example, "carousel" gives 2, while "Carousel" or
     * null falls through to 0, the same value getDefaultType returns. Both "rotator" and "rotater"
     * map to 3.
     */
    public static int getTypeForStyle(String str) {
        if ("single".equals(str)) {
            return 1;
        }
        if ("carousel".equals(str)) {
            return 2;
        }
        if ("rotator".equals(str) || "rotater".equals(str)) {
            return 3;
        }
        return "fullpage".equals(str) ? 4 : 0;
    }

    public static AdTypeHelper getInstance() {
        if (instance == null) {
            instance = new AdTypeHelper();
        }
        return instance;
    }
}
