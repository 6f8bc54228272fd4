package com.tapjoy;

/**
 * Stand-in for Tapjoy's connect callback (not served).
 */
public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
