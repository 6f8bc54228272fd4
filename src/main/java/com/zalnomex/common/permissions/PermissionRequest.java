/*
 * Tracks the grant state of a fixed set of permissions in the order they were passed in. Callers
 * set states through updatePermissionStateIfExists, then read isAllPermissionsGranted. Names not
 * passed to the constructor are ignored, so the set never grows.
 */
package com.zalnomex.common.permissions;

import android.content.pm.PackageManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of permissions needed together; every one starts denied until a check or a result grants
 * it. Subclasses answer the outcome.
 */
public abstract class PermissionRequest {
    /**
     * Because a LinkedHashMap keeps insertion order, permissionsNeeded returns the permissions in
     * constructor order, and a duplicate argument collapses to one entry.
     */
    private final Map<String, Integer> permissionStates = new LinkedHashMap<>();

    public PermissionRequest(String... permissions) {
        for (String permission : permissions) {
            permissionStates.put(permission, PackageManager.PERMISSION_DENIED);
        }
    }

    public abstract void permissionsGranted();

    public abstract void permissionsDenied();

    public String[] permissionsNeeded() {
        return permissionStates.keySet().toArray(new String[permissionStates.size()]);
    }

    public void updatePermissionStateIfExists(String permission, int state) {
        if (permissionStates.containsKey(permission)) {
            permissionStates.put(permission, state);
        }
    }

    /**
     * A request built with no permissions has no states to check, so it counts as all granted.
     */
    public boolean isAllPermissionsGranted() {
        for (int state : permissionStates.values()) {
            if (state != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
