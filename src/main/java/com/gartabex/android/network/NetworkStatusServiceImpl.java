package com.gartabex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.network.NetworkStatusService;

/**
 * Implementation of {@link NetworkStatusService}
 */
public class NetworkStatusServiceImpl implements NetworkStatusService {

    private final ConnectivityManager manager;
    
    public NetworkStatusServiceImpl(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Reads the network's state when asked, so a change of network is seen. */
    private boolean isConnected(int networkType) {
        // getNetworkInfo returns null for network types the device does not support
        NetworkInfo info = manager.getNetworkInfo(networkType);
        return info != null && info.isConnected();
    }

    @Override
    public boolean isNetworkConnected() {
        return isWifiConneted() || isConnected(ConnectivityManager.TYPE_ETHERNET)
                || isMobileNetworkConnected();
    }

    @Override
    public boolean isMobileNetworkConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public boolean isWifiConneted() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Nothing to release, since this class registers no receiver or listener.
     */
    @Override
    public void destroy() {
    }
}
