package com.gartabex.network;

/**
 * Interface that provides information about the state of a device's internet.
 */
public interface NetworkMonitor {

    /**
     * The states a monitor reports to its listener.
     */
    enum NetworkState {
        CONNECTED,
        CONNECTING,
        LOW_CONNECTIVITY,
        DISCONNECTED
    }

    /**
     * Register a listener to network state change updates
     * @param listener Listener that will receive updates.
     */
    void registerListener(NetworkMonitorListener listener);

    /**
     * Removes an existing listener from receiving updates.
     * @param listener Listener to be removed.
     */
    void removeListener(NetworkMonitorListener listener);

    /**
     * The connection of the device to the network.
     * @return true if there is an active connection, false otherwise.
     */
    boolean isConnected();

    /**
     * XmppService connection of the device.
     * @return true if the xmpp server connection has been made, false otherwise.
     */
    boolean isXmppConnected();

    /**
     * Whether the connection to the network is fast or not.
     * @return true if the connection is fast (3G, 4G type speeds), false if the connection is slow.
     */
    boolean isFastConnection();
}
