package com.appnext.base;

import android.util.Log;

/** Reports errors the SDK's background work caught, to the log. */
public class ErrorReporter {
    private static final String TAG = "AppnextBase";

    public static void report(Throwable t) {
        Log.e(TAG, "background operation failed", t);
    }
}
