/*
 * Builds the app-activate event from the session id, the content types joined by
 * EmContentType.getContentTypeCsv, and device fields that EmDevice fills in directly. The
 * SerializedName annotations give the short keys for Gson. getEventPriority and getTopic have the
 * event sent immediately under "app-activate".
 */
package com.drarino.appkit;

import com.drarino.appkit.enums.EmContentType;
import com.drarino.appkit.enums.EmDeviceType;
import com.drarino.appkit.enums.EmIpvType;
import com.drarino.appkit.enums.EmNetworkConnectionType;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

/**
 * Sent at once when a session starts: the session, the content types the host shows and what the
 * device tells of itself (copied in by EmDevice).
 */
public class EmAppActivateEvent extends EmEvent {
    @SerializedName("ss")
    private String _appSessionID;
    @SerializedName("cts")
    private String _contentTypes;
    /**
     * These fields are package-private so EmDevice.initAppActivateEvent can set them; without a
     * device they keep their Java default of null.
     */
    @SerializedName("bl")
    Integer batteryLevel;
    @SerializedName("bt")
    String browserType;
    @SerializedName("bv")
    String browserVersion;
    @SerializedName("dt")
    EmDeviceType deviceType;
    @SerializedName("hv")
    String hardwareVersion;
    @SerializedName("iv")
    EmIpvType ipvType;
    @SerializedName("la")
    String language;
    @SerializedName("nt")
    EmNetworkConnectionType networkConnectionType;
    @SerializedName("of")
    String osFamily;
    @SerializedName("ov")
    String osVersion;
    @SerializedName("pr")
    Long pixelRatio;
    @SerializedName("pp")
    Integer pixelsPerInch;
    @SerializedName("sh")
    Integer screenHeight;
    @SerializedName("sw")
    Integer screenWidth;
    @SerializedName("tz")
    Long timezoneOffset;

    public EmAppActivateEvent(String appSessionID, EmIdentity identity, EmConsumer consumer, EmDevice device, EmContentType[] contentTypes) {
        this._appSessionID = appSessionID;
        // A null array is passed on as a null list, and getContentTypeCsv decides what the text
        // becomes in that case.
        this._contentTypes = EmContentType.getContentTypeCsv(contentTypes == null ? null : Arrays.asList(contentTypes));
        if (device != null) {
            device.initAppActivateEvent(this);
        }
    }

    @Override
    EmEventPriority getEventPriority() {
        return EmEventPriority.Immediate;
    }

    @Override
    String getTopic() {
        return "app-activate";
    }
}
