/*
 * Adapts a support Fragment to PermissionDelegate, so requests and rationale checks go through the
 * fragment and the result comes back to the fragment's own onRequestPermissionsResult with the
 * given code.
 */
package com.zalnomex.common.permissions.delegates;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

public class FragmentPermissionDelegate extends PermissionDelegate<Fragment> {
    public FragmentPermissionDelegate(Fragment target) {
        super(target);
    }

    @Override
    public Context getContext() {
        // The context is the host activity, which getActivity returns as null while the fragment
        // is not attached.
        return getTarget().getActivity();
    }

    @Override
    public void requestPermission(@NonNull String[] permissions, int code) {
        getTarget().requestPermissions(permissions, code);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(@NonNull String[] permissions) {
        for (String permission : permissions) {
            if (getTarget().shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }
}
