/*
 * Checks isFeedOutdated one minute either side of two hours, which leaves room for the clock
 * moving during the test, and that a null date counts as not outdated.
 */
package com.zalnomex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

public class GfyUtilsTest {
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void aFeedIsOutdatedOnlyWhenUpdatedMoreThanTwoHoursAgo() {
        long now = System.currentTimeMillis();
        assertTrue(GfyUtils.isFeedOutdated(new Date(now - 2 * HOUR - 60_000)));
        assertFalse(GfyUtils.isFeedOutdated(new Date(now - 2 * HOUR + 60_000)));
        assertFalse(GfyUtils.isFeedOutdated(null));
    }
}
