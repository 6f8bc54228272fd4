package com.belbelix.sdk.insights;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the insights alarm (declared in the manifest) and runs the insights jobs.
 */
public class RefreshReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Insights.getInstance().sendDefault(context);
    }
}
