/*
 * Reports whether a permission is granted either to the process behind the IPC call being handled
 * or to this process itself, using Context.checkCallingOrSelfPermission.
 */
package com.belbelix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public final class CallingPermissionChecker {

    public static boolean hasPermission(@NonNull final Context context,
                                        @NonNull final String anyPermission) {

        return context.checkCallingOrSelfPermission(anyPermission) == PackageManager.PERMISSION_GRANTED;
    }
}
