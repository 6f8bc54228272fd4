package com.solnelix.sdk;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * Class in charge of initializing SolneLix SDK
 */
public class SolneLix {

    public static final String VERSION_NAME = "2.8";
    public static final int VERSION_CODE = 2828;

    /**
     * Only INTERNET is checked. Adding an entry here makes init fail at once when that permission
     * is missing.
     */
    private static final List<String> requiredPermissions = Arrays.asList(
            "android.permission.INTERNET"
    );

    private SolneLix() {
        // A hidden constructor, because this is a static helper class.
    }

    /**
     * Checks that all permissions are enforced
     * @param context - context to use
     * @throws SecurityException - if a permission is not granted
     */
    private static void enforcePermissions(Context context) {
        // enforceCallingOrSelfPermission throws SecurityException on the first missing permission,
        // so later entries are not checked.
        for (String permission: requiredPermissions) {
            context.enforceCallingOrSelfPermission(
                    permission,
                    String.format("SolneLix SDK requires permission %s, please add it in the Manifest.", permission));
        }
    }

    /**
     * Public init() method to bootstrap SolneLix SDK
     *
     * @param context application context
     * @param applicationId SolneLix application id
     */
    public static final void init(Application context, String applicationId) {
        // Permissions are checked before the initializer is fetched, so a missing permission stops
        // init before any SDK state is created.
        enforcePermissions(context);
        SolneLixInitializer
                .getInstance(context)
                .initialize(applicationId);
    }
}
