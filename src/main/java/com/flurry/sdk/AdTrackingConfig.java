package com.flurry.sdk;

/**
 * A validated ad tracking config: who the SDK is and which app it reports for.
 */
public final class AdTrackingConfig {
    private final String sdkName;
    private final String sdkVersion;
    private final String apiKey;
    private final String appId;

    public AdTrackingConfig(String sdkName, String sdkVersion, String apiKey, String appId) {
        this.sdkName = sdkName;
        this.sdkVersion = sdkVersion;
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public String getSdkName() {
        return sdkName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    /** The tracking attributes, each with the key it is published under. */
    public enum Attribute {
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

        public final String key;

        Attribute(String key) {
            this.key = key;
        }
    }
}
