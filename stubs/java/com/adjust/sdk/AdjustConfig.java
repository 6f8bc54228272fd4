package com.adjust.sdk;

import android.content.Context;

/**
 * Stand-in for Adjust's start configuration (not served): the app token and environment.
 */
public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public final String appToken;
    public final String environment;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
    }
}
