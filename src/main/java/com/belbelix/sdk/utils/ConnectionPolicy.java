package com.belbelix.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

/**
 * Connection policy.
 */
public final class ConnectionPolicy {

    /**
     * Only static helpers; not meant to be instantiated.
     */
    private ConnectionPolicy() { }

    /**
     * Returns a connection weight based on the type of connection the device
     * uses.
     *
     * 1: GPRS, EDGE.
     * 2: UMTS, CDMA, EVDO.
     * 3: LTE, eHRPD, HSPA+.
     * 4: Wifi, Wimax or Ethernet.
     *
     * @param context the context.
     * @param originalWeight the current weight, which will be returned if the connection info
     *                       cannot be retrieved.
     * @return a {@link Integer} indicating the current weight as explained above.
     */
    public static int adjustCount(@NonNull final Context context, final int originalWeight) {

        // Without ACCESS_NETWORK_STATE the connectivity service is not queried, and the caller's
        // weight comes back unchanged.
        if (ProcessPermissionChecker.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {

                NetworkInfo networkInfo;
                networkInfo = connectivityManager.getActiveNetworkInfo();
                // If there is no active network, or it is neither connected nor connecting, the
                // weight is left as given.
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                        case ConnectivityManager.TYPE_WIMAX:
                        case ConnectivityManager.TYPE_ETHERNET:
                            return 4;
                        case ConnectivityManager.TYPE_MOBILE:
                            // Mobile links are graded by radio subtype. For example, an LTE
                            // connection yields 3 whatever originalWeight was.
                            switch (networkInfo.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                    return 1;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                    return 2;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    return 3;
                                // Unknown and unlisted subtypes keep the caller's weight rather
                                // than being given a grade.
                                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                default:
                                    return originalWeight;
                            }
                        // Other transport types fall back to originalWeight as well.
                        default:
                            return originalWeight;
                    }
                }
            }
        }
        return originalWeight;
    }
}
