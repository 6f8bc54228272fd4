package com.appnext.base.utils;

import android.content.Context;

/** Holds the application context for the parts of the SDK that are not handed one. */
public class AppContextHolder {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
