/*
 * Checks CapCache: a recorded id is capped and others are not, the record lands in the
 * apnxt_capbanner preferences, and a zero-hour window lifts the cap.
 */
package com.appnext.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CapCacheTest {

    @Test
    public void capsAnIdForTheWindowAfterItIsRecorded() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        CapCache cache = CapCache.getInstance();
        cache.openPrefs(context, "banner");
        cache.recordTimestamp("trans-1", "banner");

        assertTrue(cache.isCapped("trans-1", "banner"));
        assertFalse(cache.isCapped("trans-2", "banner"));
        assertTrue(context.getSharedPreferences("apnxt_capbanner", Context.MODE_PRIVATE).contains("trans-1"));

        // Lets the clock move past the recorded timestamp, so a zero-hour window has already
        // ended.
        Thread.sleep(5);
        cache.setCapHours(0);
        try {
            assertFalse(cache.isCapped("trans-1", "banner"));
        } finally {
            // CapCache is a shared instance, so the 24-hour window is restored whatever the
            // outcome.
            cache.setCapHours(24);
        }
    }
}
