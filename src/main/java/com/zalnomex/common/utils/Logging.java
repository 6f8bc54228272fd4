/*
 * Writes debug lines to the Android log, gated by a process-wide flag that starts on. d joins its
 * arguments into one line, and logPermissions walks the manifest's requested permissions and logs
 * each one's current grant state through d.
 */
package com.zalnomex.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Library logging; the app turns it off after initialising the library.
 */
public class Logging {
    private static final String TAG = "Zalnomex";
    /**
     * The flag is volatile, so a setEnabled call on one thread is seen by logging calls on other
     * threads without locking.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Logging.enabled = enabled;
    }

    public static void d(String tag, Object... messages) {
        if (!enabled) {
            return;
        }
        // Each message is appended by its string value with no separator, so d(tag, "a", 1) logs
        // "a1".
        StringBuilder builder = new StringBuilder();
        for (Object message : messages) {
            builder.append(message);
        }
        Log.d(tag, builder.toString());
    }

    /**
     * Logs the state of every permission the app's manifest asks for.
     */
    public static void logPermissions(Context context) {
        if (!enabled) {
            return;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for no permissions.
            if (info.requestedPermissions == null) {
                return;
            }
            for (String permission : info.requestedPermissions) {
                boolean granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
                d(TAG, permission, granted ? " granted" : " denied");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is logged, not thrown.
            d(TAG, "no package info: ", e);
        }
    }
}
