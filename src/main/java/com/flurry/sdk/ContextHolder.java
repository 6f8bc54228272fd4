package com.flurry.sdk;

import android.content.Context;

/**
 * Holds the application context the SDK was built with.
 */
public final class ContextHolder {
    private static ContextHolder instance;
    public Context context;

    public static synchronized ContextHolder getInstance() {
        if (instance == null) {
            instance = new ContextHolder();
        }
        return instance;
    }
}
