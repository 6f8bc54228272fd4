package com.flurry.sdk;

import android.content.Context;

/**
 * Base of the objects that report about the ad of one session.
 */
public abstract class BaseAdReporter {
    protected final AdSession session;
    private final Context context;

    public BaseAdReporter(Context context, AdSession session) {
        this.context = context;
        this.session = session;
    }

    public final Context getContext() {
        return context;
    }
}
