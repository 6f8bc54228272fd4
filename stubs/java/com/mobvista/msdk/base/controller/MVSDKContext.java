package com.mobvista.msdk.base.controller;

import android.location.Location;

/**
 * Stand-in for the MobVista SDK's context: the app id and key the SDK was started with and the
 * last location it knows. The app id is the one a rewarded-video handler was last built for
 * (MobVistaEarning builds one per request); nothing sets a key or location, so they stay null.
 */
public class MVSDKContext {
    private static final MVSDKContext INSTANCE = new MVSDKContext();

    private volatile String appId;
    private volatile String appKey;
    private volatile Location location;

    public static MVSDKContext getInstance() {
        return INSTANCE;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public Location getLocation() {
        return location;
    }
}
