package com.gartabex.network;

import com.gartabex.npi.Destroyable;

/**
 * Whether the device has a network connection and of which kind.
 */
public interface NetworkStatusService extends Destroyable {

    boolean isNetworkConnected();

    boolean isMobileNetworkConnected();

    boolean isWifiConneted();
}
