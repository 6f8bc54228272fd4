package com.appnext.base.utils;

import android.util.Log;

public class Logger2 {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
