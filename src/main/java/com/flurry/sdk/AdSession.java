package com.flurry.sdk;

import android.content.Context;

/**
 * An ad session: the context it runs in and the controller of its ad unit. The events reported
 * about its ads are logged in it.
 */
public class AdSession extends ReportSession {
    private final Context context;
    private final AdUnitController controller;

    public AdSession(Context context, AdUnitController controller) {
        this.context = context;
        this.controller = controller;
    }

    public final AdUnitController getController() {
        return controller;
    }

    public final Context getContext() {
        return context;
    }
}
