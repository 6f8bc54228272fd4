package com.zalnomex.common.permissions;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.zalnomex.common.permissions.delegates.PermissionDelegate;
import com.zalnomex.common.utils.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Runs a fixed set of permission requests through one delegate and one request code, and reports
 * each request as granted or denied.
 */
public class PermissionManager {
    private final PermissionDelegate delegate;
    private final List<PermissionRequest> permissionRequests;
    private final int requestCode;

    /**
     * @param requestCode code which will be delivered to {@code delegate} through {@link PermissionDelegate#requestPermission(String[], int)}
     */
    public PermissionManager(PermissionDelegate delegate, int requestCode, PermissionRequest... requests) {
        super();
        this.delegate = delegate;
        // Copied into a mutable list because the loop below removes finished requests through the
        // iterator, which a fixed-size Arrays.asList list would not allow.
        this.permissionRequests = new ArrayList<>(Arrays.asList(requests));
        this.requestCode = requestCode;
    }

    public void requestPermissions() {
        requestPermissions(false);
    }

    /**
     * request permissions without checking first whether a rationale should be shown to the user
     */
    public void forceRequestPermissions() {
        requestPermissions(true);
    }

    private void requestPermissions(boolean isForceRequest) {
        List<String> permissionListToRequest = new ArrayList<>();
        Iterator<PermissionRequest> requestIterator = permissionRequests.iterator();
        while (requestIterator.hasNext()) {
            PermissionRequest request = requestIterator.next();
            // Unless forced, a request whose permissions need a rationale is reported denied and
            // dropped without asking the system, so the UI can explain first.
            if (!isForceRequest && delegate.shouldShowRequestPermissionRationale(request.permissionsNeeded())) {
                // show UI part if required
                request.permissionsDenied();
                requestIterator.remove();
                continue;
            } else {
                // no need to show UI for this request, or UI is already shown
                for (String permission : request.permissionsNeeded()) {
                    boolean permissionGranted = ContextCompat.checkSelfPermission(delegate.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
                    if (!permissionGranted) {
                        // permission is not granted, store it to the array
                        if (!permissionListToRequest.contains(permission)) {
                            permissionListToRequest.add(permission);
                        }
                    } else {
                        // store information about permission state, so we can have complete information to deliver it to request
                        request.updatePermissionStateIfExists(permission, PackageManager.PERMISSION_GRANTED);
                    }
                }
            }
            // A request that is already fully granted is answered at once and removed, so a later
            // result no longer reaches it. A request dropped above is not reached here.
            if (request.isAllPermissionsGranted()) {
                // we have permissions for all permission request, deliver information to UI
                request.permissionsGranted();
                requestIterator.remove();
            }
        }

        // No system dialog is shown when every request was granted or dropped.
        if (!permissionListToRequest.isEmpty()) {
            // if we have any permissions which should be request from system
            delegate.requestPermission(permissionListToRequest.toArray(new String[permissionListToRequest.size()]), requestCode);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Logging.logPermissions(delegate.getContext());
        // Results carrying another request code are ignored.
        if (this.requestCode == requestCode) {
            // this is result of our request, so process it
            for (PermissionRequest request : permissionRequests) {
                // Relies on permissions and grantResults being parallel arrays of equal length.
                for (int i = 0; i < permissions.length; i++) {
                    request.updatePermissionStateIfExists(permissions[i], grantResults[i]);
                }
                if (request.isAllPermissionsGranted()) {
                    // deliver information to UI
                    request.permissionsGranted();
                } else {
                    // deliver information to UI
                    request.permissionsDenied();
                }
            }
        }
    }
}
