package com.flurry.sdk;

import android.content.Context;

/**
 * An ad session: the context it runs in and the controller of its ad unit. The events reported
 * about its ads are logged in it.
 */
public class aq extends ReportSession {
    private final Context a;
    private final bt b;

    public aq(Context context, bt controller) {
        this.a = context;
        this.b = controller;
    }

    public final bt k() {
        return b;
    }

    public final Context e() {
        return a;
    }
}
