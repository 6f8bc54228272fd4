/*
 * Checks that one NetworkStatusServiceImpl instance follows network changes made after it was
 * built: it reports a mobile-only state and then a Wi-Fi-only state as the Robolectric
 * ConnectivityManager shadow is changed underneath it. Each query reflects the shadow's state at
 * the time it is asked.
 */
package com.gartabex.android.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatusServiceImplTest {

    @Test
    public void followsAChangeOfNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStatusServiceImpl status = new NetworkStatusServiceImpl(context);

        // Wi-Fi present but disconnected, mobile connected: overall and mobile read as connected,
        // Wi-Fi does not.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(status.isNetworkConnected());
        assertTrue(status.isMobileNetworkConnected());
        assertFalse(status.isWifiConneted());

        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A null entry removes mobile altogether, and it must then read as not connected rather
        // than throw.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertTrue(status.isWifiConneted());
        assertFalse(status.isMobileNetworkConnected());
    }
}
