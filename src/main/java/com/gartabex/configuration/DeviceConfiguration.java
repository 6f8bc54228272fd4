package com.gartabex.configuration;

/**
 * The installed app's version.
 */
public interface DeviceConfiguration {

    String getVersionName();

    int getVersionCode();
}
