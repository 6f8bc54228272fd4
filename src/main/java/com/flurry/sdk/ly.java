package com.flurry.sdk;

import android.content.Context;

/**
 * Holds the application context the SDK was built with.
 */
public final class ly {
    private static ly b;
    public Context a;

    public static synchronized ly a() {
        if (b == null) {
            b = new ly();
        }
        return b;
    }
}
