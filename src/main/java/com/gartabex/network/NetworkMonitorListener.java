package com.gartabex.network;

/**
 * Told by a NetworkMonitor each time the state of the connection changes.
 */
public interface NetworkMonitorListener {

    void onConnected();

    void onConnecting();

    void onConnectivityRestore();

    void onLowConnectivity();

    void onDisconnected();
}
