package com.flurry.sdk;

/**
 * A validated ad tracking config: who the SDK is and which app it reports for.
 */
public final class AdTrackingConfig {
    private final String b;
    private final String c;
    private final String d;
    private final String e;

    public AdTrackingConfig(String sdkName, String sdkVersion, String apiKey, String appId) {
        this.b = sdkName;
        this.c = sdkVersion;
        this.d = apiKey;
        this.e = appId;
    }

    public String a() {
        return b;
    }

    public String b() {
        return c;
    }

    public String c() {
        return d;
    }

    public String d() {
        return e;
    }

    /** The tracking attributes; q is the key each is published under. */
    public enum a {
        SDK_NAME("sdkName"),
        SDK_VERSION("sdkVersion"),
        API_KEY("apiKey"),
        APP_ID("appId"),
        AD_TYPE("adType"),
        ADUNIT_ID("adUnitId"),
        AD_UNIT_DISPLAY_TYPE("adUnitDisplayType"),
        AD_INVENTORY_SOURCE_ID("adInventorySourceId"),
        AD_TEMPLATE("adTemplate"),
        AD_ID("adId"),
        AD_MEDIA_TYPE("adMediaType");

        public final String q;

        a(String key) {
            this.q = key;
        }
    }
}
