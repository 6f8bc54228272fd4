/*
 * Checks DeviceId.from's fallbacks: it reports the ANDROID_ID setting when one is set, and
 * otherwise an INTERNAL_ID value that stays the same across calls.
 */
package com.belbelix.sdk.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void withoutAnAdvertisingIdFallsBackToAndroidIdThenToAStoredUuid() {
        Application app = RuntimeEnvironment.getApplication();

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        DeviceId androidId = DeviceId.from(app);
        assertEquals("ANDROID_ID", androidId.type);
        assertEquals("9774d56d682e549c", androidId.id);

        // With the setting cleared the id must come from elsewhere; it must be non-empty and the
        // same on a second call, so it is kept between calls.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        DeviceId internal = DeviceId.from(app);
        assertEquals("INTERNAL_ID", internal.type);
        assertFalse(internal.id.isEmpty());
        assertEquals(internal.id, DeviceId.from(app).id);
    }
}
