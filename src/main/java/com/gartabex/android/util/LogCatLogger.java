/*
 * Forwards Logger.Log calls to android.util.Log, debug calls at debug priority and errors at error
 * priority.
 */
package com.gartabex.android.util;

import android.util.Log;

import com.gartabex.util.Logger;

/**
 * Writes the app's log to Android's logcat.
 */
public class LogCatLogger implements Logger.Log {

    @Override
    public void debug(String TAG, String message) {
        // String.valueOf passes a null message on as the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    @Override
    public void debugTime(String TAG, long millis) {
        Log.d(TAG, millis + " ms");
    }

    @Override
    public void error(String TAG, Exception e) {
        // Logs the exception's text together with its stack trace.
        Log.e(TAG, String.valueOf(e), e);
    }

    @Override
    public void error(String TAG, String error) {
        Log.e(TAG, String.valueOf(error));
    }
}
