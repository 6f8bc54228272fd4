/*
 * Tracks two flags, whether the device has a connected active network and whether the
 * MessageWrapper's XMPP session is connected, and turns changes in them into listener callbacks. A
 * connectivity broadcast receiver and an XMPP network listener each update the shared atomic flags
 * and then call reportUpdate. reportUpdate maps the flags plus a speed check to one of four states
 * and notifies the single registered listener only when that state changes. Speed combines the
 * active network type with an XMPP quality flag that starts false. Broadcasts on slow mobile
 * networks are reported after a delay on the main looper.
 */
package com.gartabex.android.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkMonitorListener;
import com.gartabex.util.Logger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * NetworkMonitor implementation for Android
 */
public class AndroidNetworkMonitor implements NetworkMonitor {
    private static final String TAG = "AndroidNetworkMonitor";

    /**
     * Seeded from the active network in the constructor and afterwards written only by the
     * connectivity receiver.
     */
    private AtomicBoolean isConnected;
    /**
     * Seeded from xmppWrapper.isConnected() and afterwards set by the XMPP listener's connect and
     * disconnect callbacks.
     */
    private AtomicBoolean isXmppConnected;

    private NetworkMonitorListener networkMonitorListener;
    private final InternalXmppListener internalXmppListener;
    private final ConnectivityManager connManager;
    private AndroidNetworkMonitor.InternalNetworkConnectionManager internalNetworkConnectionManager =
            new AndroidNetworkMonitor.InternalNetworkConnectionManager();
    /**
     * Created with the no-argument Handler constructor, so it binds to the looper of the thread
     * running the constructor, which must have one or the constructor throws.
     */
    private final Handler connectingTimer;
    Runnable connectingRunnable;
    /**
     * Delay in milliseconds before a connectivity broadcast is reported when the mobile connection
     * is judged slow.
     */
    private static final long TIME_TO_CONNECTING = 2000;

    /** lastNetworkState keeps the last network state reported to the NetworkMonitorListener to filter duplication */
    private NetworkMonitor.NetworkState lastNetworkState;

    /**
     * Runs delayed reports on the main looper, so those calls to reportUpdate reach the listener
     * on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final MessageWrapper xmppWrapper;

    /**
     * Creates the monitor and starts listening to connectivity and XMPP changes
     *
     * @param context The context used to register the connectivity receiver
     * @param xmppWrapper The XMPP session to listen to
     */
    public AndroidNetworkMonitor(Context context, MessageWrapper xmppWrapper) {
        // Tells the listener the session is connecting; the XMPP callbacks and reportUpdate remove
        // pending posts of it from connectingTimer.
        connectingRunnable = new Runnable() {
            @Override
            public void run() {
                if (networkMonitorListener != null) {
                    networkMonitorListener.onConnecting();
                }
            }
        };
        connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        context.registerReceiver(internalNetworkConnectionManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The initial flag is read once here; later changes arrive only through the receiver.
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isConnected = new AtomicBoolean(true);
        } else {
            isConnected = new AtomicBoolean(false);
        }

        this.xmppWrapper = xmppWrapper;
        internalXmppListener = new InternalXmppListener();
        this.xmppWrapper.addNetworkListener(internalXmppListener);
        // Seeded after the listener is added, from the wrapper's current state.
        isXmppConnected = new AtomicBoolean(xmppWrapper.isConnected());
        connectingTimer = new Handler();
    }

    /** @return True if the mobile network connection is fast enough */
    private boolean isMobileConnectionFast() {
        // Both start at 0; if reading the type throws they stay 0, which matches TYPE_MOBILE with
        // subtype NETWORK_TYPE_UNKNOWN, so the method then returns true through the mobile default
        // branch.
        int networkType = 0;
        int networkSubType = 0;

        // With no ConnectivityManager or no active network the connection counts as fast, so
        // having no network never makes this method report slow.
        if (connManager != null && connManager.getActiveNetworkInfo() != null) {
            try {
                networkType = connManager.getActiveNetworkInfo().getType();
                networkSubType = connManager.getActiveNetworkInfo().getSubtype();
            } catch (Exception e) {
                Logger.debug(TAG, e.toString());
            }
        } else {
            return true;
        }

        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
                return true;
            // Only the listed mobile subtypes count as slow; any other mobile subtype counts as
            // fast.
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkSubType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return false;
                    default:
                        return true;
                }
            // Network types other than Wi-Fi and mobile, such as Ethernet, count as slow.
            default:
                return false;
        }
    }

    /** Reports a network update to the listener */
    private void reportUpdate() {
        // Fires a callback only on a change from lastNetworkState, which starts null. Example:
        // after LOW_CONNECTIVITY, once XMPP quality turns good the next call fires
        // onConnectivityRestore instead of onConnected and stores CONNECTED.
        if (isConnected.get()) {
            // Because the XMPP quality flag starts false, a connected session is reported as
            // LOW_CONNECTIVITY until onQualityChange(true) arrives.
            boolean wasFastEnough = isFastConnection();
            if (isXmppConnected.get()) {
                if (wasFastEnough) {
                    if (networkMonitorListener != null) {
                        // Cancels a pending connecting notice so it cannot fire after onConnected.
                        if(connectingTimer != null && connectingRunnable != null) {
                            connectingTimer.removeCallbacks(connectingRunnable);
                        }

                        Logger.debug(TAG, "onConnected " + lastNetworkState);
                        if (networkMonitorListener != null) {
                            if (lastNetworkState == NetworkMonitor.NetworkState.LOW_CONNECTIVITY) {
                                networkMonitorListener.onConnectivityRestore();
                            } else if (lastNetworkState != NetworkMonitor.NetworkState.CONNECTED) {
                                networkMonitorListener.onConnected();
                            }
                        }
                    }
                    // The state is recorded even with no listener registered, so a listener
                    // registered later gets callbacks only for changes after that point.
                    lastNetworkState = NetworkMonitor.NetworkState.CONNECTED;
                } else {
                    if (networkMonitorListener != null && lastNetworkState != NetworkMonitor.NetworkState.LOW_CONNECTIVITY) {
                        Logger.debug(TAG, "LOW_CONNECTIVITY");
                        networkMonitorListener.onLowConnectivity();
                    }
                    lastNetworkState = NetworkMonitor.NetworkState.LOW_CONNECTIVITY;
                }
            } else {
                // onConnecting fires only when coming from DISCONNECTED; from null, CONNECTED or
                // LOW_CONNECTIVITY the state moves to CONNECTING without a callback.
                if (networkMonitorListener != null && lastNetworkState != NetworkMonitor.NetworkState.CONNECTING) {
                    if (lastNetworkState == NetworkMonitor.NetworkState.DISCONNECTED) {
                        Logger.debug(TAG, "postDelayed");
                        networkMonitorListener.onConnecting();
                    }
                }
                lastNetworkState = NetworkMonitor.NetworkState.CONNECTING;
            }
        } else {
            // A null previous state counts as a change, so the first report with no network fires
            // onDisconnected.
            if (networkMonitorListener != null && lastNetworkState != NetworkMonitor.NetworkState.DISCONNECTED) {
                networkMonitorListener.onDisconnected();
            }
            lastNetworkState = NetworkMonitor.NetworkState.DISCONNECTED;
        }
    }

    @Override
    public boolean isConnected() {
        return isConnected.get();
    }

    @Override
    public boolean isFastConnection() {
        // Fast only when both the network type check and the XMPP quality flag agree.
        if (isMobileConnectionFast() && internalXmppListener.isFastXmpp()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isXmppConnected() {
        return isXmppConnected.get();
    }

    @Override
    public void registerListener(NetworkMonitorListener monitorListener) {
        this.networkMonitorListener = monitorListener;
    }

    @Override
    public void removeListener(NetworkMonitorListener monitorListener) {
        // Clears the listener only when equals matches the registered one, so removing a different
        // listener leaves it in place.
        if (networkMonitorListener != null && networkMonitorListener.equals(monitorListener)) {
            networkMonitorListener = null;
        }
    }

    /**
     * Network connection listener for the network
     */
    private class InternalNetworkConnectionManager extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the ConnectivityManager from the receiver's context instead of the field.
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                isConnected.set(true);
            } else {
                isConnected.set(false);
            }
            // On a slow mobile network the report waits TIME_TO_CONNECTING; isConnected is already
            // updated, so the delayed call reads whatever flags hold when it runs.
            boolean old = isMobileConnectionFast();
            if (!old) {
                Logger.debug(TAG, "reportUpdate ");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reportUpdate();
                    }
                }, TIME_TO_CONNECTING);
            } else {
                // Fast networks, or no network at all, are reported at once on the thread
                // delivering the broadcast.
                AndroidNetworkMonitor.this.reportUpdate();
            }
        }
    }

    /**
     * Listener for network status callbacks
     */
    private class InternalXmppListener implements MessageWrapper.NetworkListener {
        /**
         * False until onQualityChange reports true; reset to false while the connection is being
         * evaluated.
         */
        boolean goodXmpp;

        @Override
        public void onConnected() {
            isXmppConnected.set(true);
            // Drops any pending connecting notice before reporting the new XMPP state.
            connectingTimer.removeCallbacks(connectingRunnable);
            reportUpdate();
        }

        @Override
        public void onDisconnected() {
            isXmppConnected.set(false);
            connectingTimer.removeCallbacks(connectingRunnable);
            reportUpdate();
        }

        @Override
        public void onEvaluatingConnection() {
            // Evaluation counts as slow, so a connected session reports LOW_CONNECTIVITY until
            // quality is confirmed.
            goodXmpp = false;
            reportUpdate();
        }

        @Override
        public void onQualityChange(boolean good) {
            goodXmpp = good;
            reportUpdate();
        }

        /** @return True if the Xmpp connection is fast*/
        public boolean isFastXmpp() {
            return goodXmpp;
        }
    }

}
