/*
 * Drives EventReporter.reportEvent with three requests and checks three things: delivery waits for
 * the main looper, it is ordered by the last argument as a priority with the higher value first,
 * and it is skipped when no session is given. Delivered requests reach both the listener and the
 * session's report list.
 */
package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest {

    @Test
    public void eventGoesThroughTheDispatcherHighestPriorityFirst() {
        Context context = RuntimeEnvironment.getApplication();
        ReportSession session = new ReportSession();
        List<String> heard = new ArrayList<>();
        ReportListener listener = request -> heard.add(request.config.eventName);

        EventReporter.reportEvent(new ReportConfig("low"), Collections.singletonMap("k", "v"),
                context, session, listener, 1);
        EventReporter.reportEvent(new ReportConfig("high"), Collections.<String, String>emptyMap(),
                context, session, listener, 5);
        EventReporter.reportEvent(new ReportConfig("no session"), Collections.<String, String>emptyMap(),
                context, null, listener, 9);
        // Nothing has been heard before the main looper runs, so reportEvent only queues the
        // requests. Idling the looper performs the dispatch.
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        // The priority 5 request arrives before the priority 1 one. The priority 9 request has no
        // session and never arrives.
        assertEquals("[high, low]", heard.toString());
        assertEquals(2, session.getReports().size());
        assertEquals("v", session.getReports().get(1).args.get("k"));
    }
}
