/*
 * Checks that a ConfigurableLogger built with level INFO, batch size 2 and a 100 ms send interval
 * drops entries below its level and POSTs the rest as JSON arrays to a MockWebServer endpoint. The
 * test reads the first request body and checks each entry's level, message and meta fields.
 */
package com.belbelix.sdk.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerTest {

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void entriesAtTheLevelArePostedInBatchesToTheEndpoint() throws Exception {
        // One queued response answers the first POST; the server is started after enqueueing and
        // before its URL is read for the endpoint.
        server.enqueue(new MockResponse());
        server.start();
        ConfigurableLogger logger = new ConfigurableLogger.LoggerBuilder()
                .setLevel(LogLevel.INFO)
                .setEndpoint(server.url("/logs").toString())
                .setBatchSize(2)
                .setSendInterval(100L)
                .build();

        logger.log(LogLevel.INFO, "first", null, "adUnit", "42");
        // DEBUG is below INFO, so this entry never reaches a batch and the first batch holds just
        // "first" and "second".
        logger.log(LogLevel.DEBUG, "below the level", null);
        logger.log(LogLevel.ERROR, "second", new IllegalStateException("bad state"));
        // This third kept entry starts a second batch, which the test does not wait for.
        logger.log(LogLevel.WARN, "next batch", null);

        // takeRequest returns null when no request arrives within 5 seconds, and assertNotNull
        // then fails.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("POST", request.getMethod());
        assertEquals("application/json", request.getHeader("Content-Type"));
        JSONArray batch = new JSONArray(request.getBody().readUtf8());
        assertEquals(2, batch.length());
        JSONObject first = batch.getJSONObject(0);
        assertEquals("INFO", first.getString("level"));
        assertEquals("first", first.getString("message"));
        assertEquals("42", first.getJSONObject("meta").getString("adUnit"));
        JSONObject second = batch.getJSONObject(1);
        assertEquals("second", second.getString("message"));
        // A logged throwable is sent as a stacktrace string in meta, and that string includes the
        // exception message.
        assertTrue(second.getJSONObject("meta").getString("stacktrace").contains("bad state"));
    }
}
