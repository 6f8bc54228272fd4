/*
 * Turns the string in the "message" extra of local broadcasts into calls on an optional
 * VASTPlayerListener, one callback per known event. video_closed ends the exchange: after
 * notifying the listener, the receiver unregisters itself from LocalBroadcastManager, so it must
 * have been registered there and gets nothing afterwards.
 */
package com.belbelix.sdk.vast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.belbelix.sdk.vast.util.VASTLog;

/**
 * Broadcast receiver for receiving video events
 */

@SuppressLint("Registered")
public class VastBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null; every event is then still consumed, and video_closed still unregisters the
     * receiver.
     */
    @Nullable private final VASTPlayer.VASTPlayerListener listener;

    public VastBroadcastReceiver(@Nullable VASTPlayer.VASTPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        final String event = intent.getStringExtra("message");
        // String.valueOf turns a missing extra into the text "null", so the switch never sees null
        // and such intents fall to the default branch.
        switch (String.valueOf(event)) {
            case "video_showed":
                if (listener != null) {
                    listener.vastShow();
                }
                break;
            case "video_dismissed":
                if (listener != null) {
                    listener.vastDismiss();
                }
                break;
            case "video_completed":
                if (listener != null) {
                    listener.vastComplete();
                }
                break;
            case "video_failed":
                if (listener != null) {
                    listener.vastError(7);
                }
                break;
            case "video_clicked":
                if (listener != null) {
                    listener.vastClick();
                }
                break;
            case "video_closed":
                if (listener != null) {
                    listener.vastClose();
                }
                // Runs whether or not a listener is set, and only after the listener callback.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                break;
            default:
                VASTLog.d("Unknown message [" + event + "]");
                break;
        }
    }
}
