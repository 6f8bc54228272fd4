package com.flurry.sdk;

import android.util.Log;

/**
 * The SDK's log: levels are android.util.Log's (3 debug, 4 info, ...).
 */
public final class Logger {
    private Logger() {
    }

    public static void log(int level, String tag, String message) {
        Log.println(level, tag, message);
    }

    public static void log(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }
}
