package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;

/**
 * Get the first number using JSON request model.
 *
 */
public class GetTptnBody {

    /**
     * countryCode is written under the key "country".
     */
    @SerializedName("country")
    private String countryCode;

    @SerializedName("deviceUdid")
    private String deviceUdid;

    @SerializedName("platform")
    private String platform;

    @SerializedName("pushToken")
    private String pushToken;

    @SerializedName("recaptchaCode")
    private String recaptchaCode;

    /**
     * Parameter order (country, udid, recaptcha, push token, platform)
     * differs from field order, and all are Strings, so a swap compiles silently.
     */
    public GetTptnBody(final String countryCode,
                       final String deviceUdid,
                       final String recaptchaCode,
                       final String pushToken,
                       final String platform) {
        this.countryCode = countryCode;
        this.deviceUdid = deviceUdid;
        this.recaptchaCode = recaptchaCode;
        this.pushToken = pushToken;
        this.platform = platform;

    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getRecaptchaCode() {
        return recaptchaCode;
    }
}
