package com.belbelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belbelix.sdk.network.CallbackReportRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
            Intent intent = shadowOf(app).getNextStartedService();
            service.onStartCommand(intent, 0, 1);

            assertNotNull(beacons.takeRequest(5, TimeUnit.SECONDS));
            // the retry waits for the clock to pass its second
            assertEquals(null, beacons.takeRequest(300, TimeUnit.MILLISECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals("/beacon", beacons.takeRequest(5, TimeUnit.SECONDS).getPath());
        } finally {
            service.onDestroy();
            beacons.shutdown();
        }
    }
}
