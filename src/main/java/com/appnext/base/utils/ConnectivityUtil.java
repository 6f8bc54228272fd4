package com.appnext.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class ConnectivityUtil {

    /** True when the user restricts this app's background data (Data Saver, API 24+). */
    public static boolean isRestricted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }
}
