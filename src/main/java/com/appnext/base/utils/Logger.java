/*
 * Writes debug messages to the Android log under the caller's tag.
 */
package com.appnext.base.utils;

import android.util.Log;

public class Logger {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
