package com.appnext.base.data.store;

import android.content.Context;

import com.appnext.base.operations.OperationManager;

/** Sets up the SDK's background parts with the application context before an operation runs. */
public class AppInitializer {
    public static void initialize(Context context) {
        OperationManager.getInstance().init(context);
    }
}
