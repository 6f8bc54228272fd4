package com.flurry.sdk;

import android.content.Context;

/**
 * Holds the application context the SDK was built with.
 */
public final class ContextHolder {
    private static ContextHolder b;
    public Context a;

    public static synchronized ContextHolder a() {
        if (b == null) {
            b = new ContextHolder();
        }
        return b;
    }
}
