/*
 * Robolectric tests of SolneLix.init: with INTERNET granted, a second call keeps the first
 * application id, and without INTERNET init throws SecurityException and the initializer from
 * SolneLixInitializer.getInstance(app) is left with a null id.
 */
package com.solnelix.sdk;

import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolneLixTest {

    @Test
    public void initWithInternetInitialisesOnceWithTheFirstId() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(INTERNET);
        SolneLix.init(app, "first");
        // The second call is expected to be ignored once init has succeeded, so getApplicationId
        // must still read "first" and not "second".
        SolneLix.init(app, "second");
        assertEquals("first", SolneLixInitializer.getInstance(app).getApplicationId());
    }

    @Test
    public void initWithoutInternetThrowsBeforeInitialising() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(INTERNET);
        try {
            SolneLix.init(app, "id");
            fail();
        } catch (SecurityException expected) {
        }
        assertNull(SolneLixInitializer.getInstance(app).getApplicationId());
    }
}
