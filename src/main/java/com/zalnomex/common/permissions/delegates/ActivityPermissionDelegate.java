/*
 * Adapts an Activity to PermissionDelegate by routing context, permission requests and rationale
 * checks through ActivityCompat, so the system dialog and its result belong to the activity
 * itself.
 */
package com.zalnomex.common.permissions.delegates;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

public class ActivityPermissionDelegate extends PermissionDelegate<Activity> {
    public ActivityPermissionDelegate(Activity target) {
        super(target);
    }

    @Override
    public Context getContext() {
        return getTarget();
    }

    @Override
    public void requestPermission(@NonNull String[] permissions, int code) {
        ActivityCompat.requestPermissions(getTarget(), permissions, code);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String[] permissions) {
        // Returns true as soon as any one permission needs a rationale, and an empty array yields
        // false.
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getTarget(), permission)) {
                return true;
            }
        }
        return false;
    }
}
