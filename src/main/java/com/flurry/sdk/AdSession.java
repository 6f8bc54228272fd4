package com.flurry.sdk;

import android.content.Context;

/**
 * An ad session: the context it runs in and the controller of its ad unit. The events reported
 * about its ads are logged in it.
 */
public class AdSession extends ReportSession {
    private final Context a;
    private final AdUnitController b;

    public AdSession(Context context, AdUnitController controller) {
        this.a = context;
        this.b = controller;
    }

    public final AdUnitController k() {
        return b;
    }

    public final Context e() {
        return a;
    }
}
