package com.appnext.core;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdsIDHelper {

    /**
     * Get the advertising identifier.
     *
     * @return the advertising id string or empty if not available.
     */
    protected static String getAdvertisingId(Context context) {

        // Fetching the advertising ID blocks, and Play services refuses it on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Main thread - can't execute on main thread
            return "";
        }

        try {

            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // Limit-ad-tracking users get "" just like failures.
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {

                return adInfo.getId();
            }

        } catch (IOException e) {

        } catch (GooglePlayServicesRepairableException e) {

        } catch (GooglePlayServicesNotAvailableException e) {

        }

        return "";
    }
}
