package com.zalnomex.core;

import android.content.Context;

/**
 * What GfyCoreInitializer.initialize needs: the app's credentials (the library keeps no context).
 */
public class GfyCoreInitializationBuilder {
    private final ZalnomexApplicationInfo applicationInfo;

    public GfyCoreInitializationBuilder(Context context, ZalnomexApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    ZalnomexApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }
}
