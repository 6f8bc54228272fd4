/*
 * Immutable holder of the client id and secret the app passes in. GfyCore keeps it, and the
 * initializer logs the client id.
 */
package com.zalnomex.core;

/**
 * The app's client credentials for the GIF API.
 */
public class ZalnomexApplicationInfo {
    private final String clientId;
    private final String clientSecret;

    public ZalnomexApplicationInfo(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }
}
