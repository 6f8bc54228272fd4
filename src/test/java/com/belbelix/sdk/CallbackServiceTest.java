/*
 * Checks CallbackService's retry: a beacon post answered with 503 is queued again one second ahead
 * on the service's worker looper and goes out when the clock reaches that time.
 */
package com.belbelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.belbelix.sdk.network.CallbackReportRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallbackServiceTest {

    @Test
    public void aReportThatFailsIsSentAgainAfterOneSecond() throws Exception {
        MockWebServer beacons = new MockWebServer();
        beacons.enqueue(new MockResponse().setResponseCode(503));
        beacons.enqueue(new MockResponse().setResponseCode(200));
        beacons.start();
        Application app = RuntimeEnvironment.getApplication();
        CallbackService service = Robolectric.buildService(CallbackService.class).create().get();
        try {
            new CallbackReportRequest().withUrl(beacons.url("/beacon").toString()).post(app);
            // post only starts the service, and Robolectric records the start without running it,
            // so the intent is handed to onStartCommand by hand.
            Intent intent = shadowOf(app).getNextStartedService();
            service.onStartCommand(intent, 0, 1);

            assertNotNull(beacons.takeRequest(10, TimeUnit.SECONDS));
            // the retry is queued one second ahead on the service's thread
            ShadowLooper worker = shadowOf(service.looper);
            // Waits up to 1,000 rounds of 10 ms for the worker looper to have a task scheduled.
            for (int i = 0; i < 1000 && worker.getNextScheduledTaskTime().isZero(); i++) {
                Thread.sleep(10);
            }
            // The retry must fall due exactly 1,000 ms after the current uptime; this holds
            // because the emulated clock does not move by itself.
            assertEquals(1000, worker.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
            // Only the failed first attempt has been made so far.
            assertEquals(1, beacons.getRequestCount());
            // Idling the main looper for one second advances the shared emulated clock, which
            // makes the retry due on the worker.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("/beacon", beacons.takeRequest(10, TimeUnit.SECONDS).getPath());
        } finally {
            // Stops the service and the server even when an assertion fails.
            service.onDestroy();
            beacons.shutdown();
        }
    }
}
