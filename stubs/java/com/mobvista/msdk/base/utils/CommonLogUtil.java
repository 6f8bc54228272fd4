package com.mobvista.msdk.base.utils;

import android.util.Log;

/** Stand-in for the MobVista SDK's logger: writes to the Android log. */
public class CommonLogUtil {
    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
