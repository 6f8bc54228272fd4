/*
 * Robolectric tests of PermissionManager working through an ActivityPermissionDelegate.
 * requestPermissions reports requests whose permissions are already held at once and asks the
 * activity for the rest under the manager's request code. onRequestPermissionsResult then settles
 * each pending request from the answer. A second test checks that a request whose permission needs
 * a rationale is reported denied on the next requestPermissions.
 */
package com.zalnomex.common.permissions;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.zalnomex.common.permissions.delegates.ActivityPermissionDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionManagerTest {

    /**
     * Records the last callback in outcome, which stays null while the request is still pending.
     */
    private static class Request extends PermissionRequest {
        String outcome;

        Request(String... permissions) {
            super(permissions);
        }

        @Override
        public void permissionsGranted() {
            outcome = "granted";
        }

        @Override
        public void permissionsDenied() {
            outcome = "denied";
        }
    }

    @Test
    public void asksTheActivityForMissingPermissionsAndReportsTheResult() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        Request contacts = new Request(READ_CONTACTS);
        Request camera = new Request(CAMERA);
        Request audio = new Request(RECORD_AUDIO, CAMERA);
        PermissionManager manager = new PermissionManager(new ActivityPermissionDelegate(activity), 7, contacts, camera, audio);

        manager.requestPermissions();
        assertEquals("granted", contacts.outcome);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Only the permissions not yet held are asked for, each once even though CAMERA appears in
        // two requests. READ_CONTACTS is left out because the application already holds it.
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, asked.requestedPermissions);
        assertEquals(7, asked.requestCode);

        // Code 8 differs from the 7 the manager was built with, so the answer is ignored and
        // camera stays pending.
        manager.onRequestPermissionsResult(8, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(camera.outcome);
        // camera needs only CAMERA, which is granted. audio also needs RECORD_AUDIO, which is
        // denied, so one denied permission fails the whole request.
        manager.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        assertEquals("granted", camera.outcome);
        assertEquals("denied", audio.outcome);
    }

    @Test
    public void aRequestNeedingARationaleIsDeniedOnceEvenIfGrantedBefore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Request camera = new Request(CAMERA);
        PermissionManager manager = new PermissionManager(new ActivityPermissionDelegate(activity), 3, camera);
        manager.requestPermissions();
        manager.onRequestPermissionsResult(3, new String[]{CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals("granted", camera.outcome);

        // Despite the granted answer above, once Robolectric's package manager says CAMERA needs a
        // rationale, the next requestPermissions is expected to report the request denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        manager.requestPermissions();
        assertEquals("denied", camera.outcome);
    }
}
