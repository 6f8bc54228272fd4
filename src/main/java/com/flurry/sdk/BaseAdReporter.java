package com.flurry.sdk;

import android.content.Context;

/**
 * Base of the objects that report about the ad of one session.
 */
public abstract class BaseAdReporter {
    protected final AdSession a;
    private final Context d;

    public BaseAdReporter(Context context, AdSession session) {
        this.d = context;
        this.a = session;
    }

    public final Context c() {
        return d;
    }
}
