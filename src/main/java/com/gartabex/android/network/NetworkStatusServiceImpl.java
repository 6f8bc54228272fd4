package com.gartabex.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.network.NetworkStatusService;

/**
 * Implementation of {@link NetworkStatusService}
 */
public class NetworkStatusServiceImpl implements NetworkStatusService {

    /**
     * Fetched once in the constructor and never re-fetched in this class.
     */
    private final NetworkInfo mWifi, mEthernet, mMobileNetwork;
    
    public NetworkStatusServiceImpl(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        mEthernet = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        mMobileNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public boolean isNetworkConnected() {
        // getNetworkInfo returns null for network types the device does not support
        return mWifi.isConnected() || (mEthernet != null && mEthernet.isConnected())
                || (mMobileNetwork != null && mMobileNetwork.isConnected());
    }

    @Override
    public boolean isMobileNetworkConnected() {
        return mMobileNetwork != null && mMobileNetwork.isConnected();
    }

    @Override
    public boolean isWifiConneted() {
        return mWifi.isConnected();
    }

    /**
     * Nothing to release, since this class registers no receiver or listener.
     */
    @Override
    public void destroy() {
    }
}
