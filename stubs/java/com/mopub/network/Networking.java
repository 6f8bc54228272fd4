package com.mopub.network;

/**
 * Stand-in for MoPub's networking settings (MoPub is not served): whether MoPubNative asks its ad
 * server over https or http.
 */
public class Networking {
    private static volatile boolean useHttps = false;

    public static void useHttps(boolean newValue) {
        useHttps = newValue;
    }

    public static String getScheme() {
        return useHttps ? "https" : "http";
    }
}
