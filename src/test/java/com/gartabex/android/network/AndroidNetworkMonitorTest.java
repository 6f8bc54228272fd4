/*
 * Drives AndroidNetworkMonitor through Robolectric connectivity broadcasts and a proxied XMPP
 * session, recording the name of each NetworkMonitorListener method it calls. setUp starts on
 * Wi-Fi, builds the monitor, captures the network listener it registers with the proxy, then
 * registers a recording listener. Tests call the captured XMPP listener directly and change the
 * active network, then compare the whole ordered list of event names.
 */
package com.gartabex.android.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gartabex.messaging.MessageWrapper;
import com.gartabex.network.NetworkMonitorListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkMonitorTest {
    private Context context;
    private ConnectivityManager connectivityManager;
    private MessageWrapper.NetworkListener xmppListener;
    /**
     * Listener method names in call order; each test compares the full list.
     */
    private final List<String> events = new ArrayList<>();
    private AndroidNetworkMonitor monitor;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // The XMPP session: keeps the listener the monitor registers and starts disconnected.
        MessageWrapper xmpp = (MessageWrapper) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MessageWrapper.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addNetworkListener") && args[0] instanceof MessageWrapper.NetworkListener) {
                        xmppListener = (MessageWrapper.NetworkListener) args[0];
                    }
                    // Any boolean query answers false; every other call returns null.
                    return method.getReturnType() == boolean.class ? false : null;
                });
        monitor = new AndroidNetworkMonitor(context, xmpp);
        monitor.registerListener((NetworkMonitorListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NetworkMonitorListener.class}, (proxy, method, args) -> {
                    // Only the method name is kept; arguments are ignored.
                    events.add(method.getName());
                    return null;
                }));
    }

    /**
     * A negative type means no active network and gives null info; otherwise a connected network
     * of that type and subtype is set. Idling the main looper delivers the broadcast before the
     * method returns.
     */
    private void setActiveNetwork(int type, int subType) {
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivityManager).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsConnectedLowConnectivityAndDisconnectedAsConnectivityAndXmppQualityChange() {
        // Traced against the expected list: good quality then connect reports connected, a drop
        // reports low connectivity, its return reports a restore, evaluating the connection
        // reports low connectivity again, and losing the network reports disconnected.
        xmppListener.onQualityChange(true);
        xmppListener.onConnected();
        xmppListener.onQualityChange(false);
        xmppListener.onQualityChange(true);
        xmppListener.onEvaluatingConnection();
        setActiveNetwork(-1, 0);

        assertEquals(Arrays.asList("onConnected", "onLowConnectivity", "onConnectivityRestore",
                "onLowConnectivity", "onDisconnected"), events);
        assertFalse(monitor.isConnected());
    }

    @Test
    public void furtherUpdatesWhileConnectedReportNothingNew() {
        xmppListener.onQualityChange(true);
        xmppListener.onConnected();
        // A repeated good-quality report and a rebroadcast of the same Wi-Fi network add nothing
        // after onConnected.
        xmppListener.onQualityChange(true);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, 0);

        assertEquals(Arrays.asList("onConnected"), events);
    }

    @Test
    public void aSlow2gLinkIsReportedAsLowConnectivityTwoSecondsLater() {
        xmppListener.onQualityChange(true);
        xmppListener.onConnected();
        // Cleared so only what follows the switch to a mobile network is checked.
        events.clear();

        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Nothing yet: the switch to EDGE is not reported at once.
        assertEquals(new ArrayList<String>(), events);

        // Moving the main looper clock on by two seconds runs the delayed check, which then
        // reports low connectivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("onLowConnectivity"), events);
    }
}
