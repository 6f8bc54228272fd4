/*
 * Tests Profiler. Sections timed through start and end are counted per name, nothing is recorded
 * or logged while it is disabled, and dump logs one line per section under the given tag.
 */
package com.zalnomex.common.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnomex.common.utils.Logging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProfilerTest {

    @Test
    public void measuresSectionsAndDumpsThemLargestFirstWhileEnabled() throws InterruptedException {
        Logging.setEnabled(true);
        Profiler profiler = new Profiler();
        Measurement slow = profiler.start("slow");
        Thread.sleep(30);
        slow.end();
        profiler.start("fast").end();
        profiler.start("fast").end();

        profiler.disable();
        profiler.start("skipped").end();
        profiler.dump("profile");
        assertTrue(ShadowLog.getLogsForTag("profile").isEmpty());

        // enable returns the profiler itself. slow, with one call of about 30 ms, is logged before
        // fast, with two near-instant calls, and skipped never appears.
        profiler.enable().dump("profile");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("profile");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith("Section: slow calls: 1 "));
        assertTrue(logs.get(1).msg, logs.get(1).msg.startsWith("Section: fast calls: 2 "));
    }
}
