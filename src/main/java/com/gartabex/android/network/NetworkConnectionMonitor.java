/*
 * Broadcast receiver that forwards each network change to the application's GartaBexAPI as
 * networkConnected or networkDisconnected, based on whether the active network is connected when
 * the broadcast arrives.
 */
package com.gartabex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

/**
 * receiver to check network changes
 */
public class NetworkConnectionMonitor extends BroadcastReceiver {

    private static final String TAG = NetworkConnectionMonitor.class.getSimpleName();

    @Override // BroadcastReceiver
    public void onReceive(Context context, Intent intent) {

        Logger.debug(TAG, "NetworkConnectionMonitor " + GeneralUtil.showIntentData(intent));

        // Assumes the application context is a GartaBexApplication. Broadcasts that arrive before
        // the API exists are dropped.
        GartaBexAPI api = ((GartaBexApplication)context.getApplicationContext()).getGartaBexAPI();
        if(api == null){
            return;
        }

        // The intent is only logged; the decision comes from the current active network, so a
        // broadcast with no active network maps to networkDisconnected.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        if(activeNetwork != null && activeNetwork.isConnected()) {
            api.networkConnected();
        } else {
            api.networkDisconnected();
        }


    }
}
