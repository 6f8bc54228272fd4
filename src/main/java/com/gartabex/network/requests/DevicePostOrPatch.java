/*
 * Device registration body that Gson turns into JSON. It is built from a full Device, from push
 * settings alone, or from only the push-enabled flag. Fields without an annotation are written
 * under their own names.
 */
package com.gartabex.network.requests;

import com.google.gson.annotations.SerializedName;
import com.gartabex.network.responses.Device;

/**
 * An object used for creating or updating a device registration.
 *
 */
public class DevicePostOrPatch {

    @SerializedName("platformOSVersion")
    private String androidOSVersion;
    @SerializedName("user")
    private String userUri;
    @SerializedName("deviceUDID")
    private String deviceID;
    @SerializedName("pushEnabled")
    private boolean pushEnabled;

    private String appName;
    private String appVersion;
    private String model;
    private String pushToken;
    private String pushTokenType;
    private String platform;
    private int pushType;

    /**
     * Private, so code outside the class must use a public constructor; Gson can still call it by
     * reflection.
     */
    private DevicePostOrPatch() {
    }

    /**
     * Creates a new device ID registration based on an existing device.
     * @param device A device to update on the API.
     */
    public DevicePostOrPatch(Device device) {
        appName = device.getAppName();
        appVersion = device.getAppVersion();
        model = device.getModel();
        // Set to true whatever the device holds, so this form always registers with push on.
        pushEnabled = true;
        pushToken = device.getPushToken();
        deviceID = device.getDeviceID();
        userUri = device.getUserUri();
        pushTokenType = device.getPushTokenType();
        platform = device.getPlatform();
        pushType = device.getPushType();
        androidOSVersion = device.getAndroidOSVersion();
    }

    public DevicePostOrPatch(String pushToken, boolean pushEnabled, String appVersion, String pushTokenType, int pushType) {
        this.pushToken = pushToken;
        this.pushEnabled = pushEnabled;
        this.appVersion = appVersion;
        this.pushTokenType = pushTokenType;
        this.pushType = pushType;
    }

    /**
     * Only the flag is set, but pushType is an int, so Gson still writes it as 0 rather than
     * leaving it out.
     */
    public DevicePostOrPatch(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

}
