package pub.devrel.easypermissions;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for EasyPermissions (not served): whether the app holds every permission named, as
 * the platform answers it.
 */
public final class EasyPermissions {

    private EasyPermissions() {
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
