/*
 * Describes one device record, built by code through either public constructor or by Gson from
 * JSON, where three fields are renamed (platformOSVersion, deviceUDID, user) and the "_links"
 * object becomes a DeviceListSelf. Neither constructor sets the self link; it arrives through Gson
 * or setSelfRef, and getSelfRefString walks from Device to DeviceListSelf to SelfObject to read
 * its href.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class Device {

    /**
     * Private no-arg constructor, so Gson can instantiate the class while other code must pass
     * every field.
     */
    private Device(){}

    @SerializedName("platformOSVersion")
    private String androidOSVersion;
    private String appName;
    private String appVersion;

    @SerializedName("deviceUDID")
    private String deviceID;

    private String model;
    private String platform;
    private String pushToken;
    private String pushTokenType;
    private int pushType;

    /**
     * Holds the parsed "_links" object; null until JSON supplies it or setSelfRef is called.
     */
    @SerializedName("_links")
    private DeviceListSelf self;

    private boolean pushEnabled;

    @SerializedName("user")
    private String userUri;

    /**
     * Sets every field except androidOSVersion and self, which stay null.
     */
    public Device(
            String appName,
            String appVersion,
            String model,
            boolean pushEnabled,
            String pushToken,
            String deviceID,
            String userUri,
            String pushTokenType,
            String platform, int pushType) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.model = model;
        this.pushEnabled = pushEnabled;
        this.pushToken = pushToken;
        this.deviceID = deviceID;
        this.userUri = userUri;
        this.pushTokenType = pushTokenType;
        this.platform = platform;
        this.pushType = pushType;
    }

    /**
     * Same as the ten-argument constructor plus androidOSVersion, which Gson would otherwise read
     * from the "platformOSVersion" key.
     */
    public Device(
            String appName,
            String appVersion,
            String model,
            boolean pushEnabled,
            String pushToken,
            String deviceID,
            String userUri,
            String pushTokenType,
            String platform, int pushType,
            String androidOSVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
        this.model = model;
        this.pushEnabled = pushEnabled;
        this.pushToken = pushToken;
        this.deviceID = deviceID;
        this.userUri = userUri;
        this.pushTokenType = pushTokenType;
        this.platform = platform;
        this.pushType = pushType;
        this.androidOSVersion = androidOSVersion;
    }

    public String getAndroidOSVersion() {
        return androidOSVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getModel() {
        return model;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getPushTokenType() {
        return pushTokenType;
    }

    public int getPushType() {
        return pushType;
    }

    public DeviceListSelf getSelfRef() {
        return self;
    }

    public String getSelfRefString(){
        // Both levels are checked, so a record without "_links" or without its "self" entry yields
        // null instead of throwing; a self with no "href" also gives null.
        if(self != null && self.getSelf() != null){
            return self.getSelf().getSelfRef();
        }
        else {
            return null;
        }
    }

    public String getUserUri() {
        return userUri;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setSelfRef(DeviceListSelf self) {
        this.self = self;
    }
}
