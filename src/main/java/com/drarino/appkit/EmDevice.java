/*
 * Describes the device for analytics: each field is serialized by Gson under a short key, and
 * initAppActivateEvent copies the values onto an app-activate event. The Activity constructor
 * fills what the platform supplies directly: screen size, OS version, model and timezone offset.
 * The public setters let the host app supply the rest, such as battery level, connection type and
 * language.
 */
package com.drarino.appkit;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;

import com.drarino.appkit.enums.EmDeviceType;
import com.drarino.appkit.enums.EmIpvType;
import com.drarino.appkit.enums.EmNetworkConnectionType;
import com.google.gson.annotations.SerializedName;

import java.util.TimeZone;

public class EmDevice extends EmJsonObject {
    /**
     * Wrapper types keep unset values null instead of 0, so a missing battery level is
     * distinguishable from a reading of 0.
     */
    @SerializedName("batt")
    private Integer _batteryLevel;
    @SerializedName("br")
    private String _browserName;
    @SerializedName("br_type")
    private String _browserType;
    @SerializedName("br_ver")
    private String _browserVersion;
    @SerializedName("conn")
    private EmNetworkConnectionType _connectionType;
    @SerializedName("dev_type")
    private EmDeviceType _deviceType;
    @SerializedName("hw_ver")
    private String _hardwareVersion;
    @SerializedName("ipv")
    private EmIpvType _ipvType;
    @SerializedName("lang")
    private String _language;
    @SerializedName("os")
    private String _osName;
    @SerializedName("os_ver")
    private String _osVersion;
    @SerializedName("pxr")
    private Long _pixelRatio;
    @SerializedName("ppi")
    private Integer _pixelsPerInch;
    @SerializedName("scr_h")
    private Integer _screenHeight;
    @SerializedName("scr_w")
    private Integer _screenWidth;
    @SerializedName("tz_offset")
    private Long _timezoneOffset;

    /**
     * Only the OS name is set; every other field stays null until a setter is called.
     */
    public EmDevice() {
        this._osName = "android";
    }

    /**
     * Any exception stops filling at that point and is ignored. The remaining fields stay null,
     * while the OS name is still "android".
     */
    EmDevice(Activity context) {
        this._osName = "android";
        try {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            setScreenHeight(displayMetrics.heightPixels);
            setScreenWidth(displayMetrics.widthPixels);
            setOsName("android");
            setOsVersion(Build.VERSION.RELEASE);
            setHardwareVersion(Build.MODEL);
            // The raw offset in milliseconds is divided by 3,600,000 with integer division, giving
            // whole hours truncated toward zero. For UTC+5:30, 19,800,000 / 3,600,000 = 5, and for
            // UTC-3:30 the result is -3. The raw offset excludes daylight saving time.
            setTimezoneOffset((long) (TimeZone.getDefault().getRawOffset() / 3600000));
        } catch (Exception e) {
        }
    }

    /**
     * Copies the device fields onto the event one by one; the OS name goes to osFamily, and the
     * browser name is not copied.
     */
    void initAppActivateEvent(EmAppActivateEvent data) {
        data.batteryLevel = this._batteryLevel;
        data.browserType = this._browserType;
        data.browserVersion = this._browserVersion;
        data.deviceType = this._deviceType;
        data.hardwareVersion = this._hardwareVersion;
        data.ipvType = this._ipvType;
        data.language = this._language;
        data.networkConnectionType = this._connectionType;
        data.osFamily = this._osName;
        data.osVersion = this._osVersion;
        data.pixelRatio = this._pixelRatio;
        data.pixelsPerInch = this._pixelsPerInch;
        data.screenHeight = this._screenHeight;
        data.screenWidth = this._screenWidth;
        data.timezoneOffset = this._timezoneOffset;
    }

    public void setBatteryLevel(int batteryLevel) {
        this._batteryLevel = Integer.valueOf(batteryLevel);
    }

    public void setBrowserName(String browserName) {
        this._browserName = browserName;
    }

    public void setBrowserType(String browserType) {
        this._browserType = browserType;
    }

    public void setBrowserVersion(String browserVersion) {
        this._browserVersion = browserVersion;
    }

    public void setConnectionType(EmNetworkConnectionType connectionType) {
        this._connectionType = connectionType;
    }

    public void setDeviceType(EmDeviceType deviceType) {
        this._deviceType = deviceType;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this._hardwareVersion = hardwareVersion;
    }

    public void setIpvType(EmIpvType ipvType) {
        this._ipvType = ipvType;
    }

    public void setLanguage(String language) {
        this._language = language;
    }

    public void setOsName(String osName) {
        this._osName = osName;
    }

    public void setOsVersion(String osVersion) {
        this._osVersion = osVersion;
    }

    /**
     * Stored as a whole number, so a fractional ratio such as 2.5 has to be converted by the
     * caller before it is passed in.
     */
    public void setPixelRatio(long pixelRatio) {
        this._pixelRatio = Long.valueOf(pixelRatio);
    }

    public void setPixelsPerInch(int pixelsPerInch) {
        this._pixelsPerInch = Integer.valueOf(pixelsPerInch);
    }

    public void setScreenHeight(int screenHeight) {
        this._screenHeight = Integer.valueOf(screenHeight);
    }

    public void setScreenWidth(int screenWidth) {
        this._screenWidth = Integer.valueOf(screenWidth);
    }

    public void setTimezoneOffset(long timezoneOffset) {
        this._timezoneOffset = Long.valueOf(timezoneOffset);
    }
}
