package com.moat.analytics.mobile.emo;

import android.app.Application;

/**
 * Stand-in for the Moat viewability SDK's entry point (not served): remembers the application it
 * was started with.
 */
public class MoatAnalytics {
    private static final MoatAnalytics INSTANCE = new MoatAnalytics();
    private Application application;

    public static MoatAnalytics getInstance() {
        return INSTANCE;
    }

    public void start(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }
}
