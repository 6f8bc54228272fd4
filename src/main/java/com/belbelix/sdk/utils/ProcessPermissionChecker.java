/*
 * Reports whether this app's own process holds a permission by checking its own pid and uid,
 * regardless of any IPC caller; ConnectionPolicy uses it before reading network state.
 */
package com.belbelix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.support.annotation.NonNull;

public final class ProcessPermissionChecker {

    public static boolean hasPermission(@NonNull final Context context,
                                        @NonNull final String anyPermission) {

        return context.checkPermission(anyPermission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
