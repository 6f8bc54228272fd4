/*
 * Runs HttpClient against a local MockWebServer and checks what goes over the wire and what comes
 * back. The tests show that a request carries its method, body and content type; that a header
 * with a null value is not sent; and that response headers are read regardless of case. Error and
 * 304 statuses return a response with a readable stream and do not throw. A ResponseContentFactory
 * can turn that stream into any content type. Only a failed connection throws IOException.
 */
package com.belbelix.sdk.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.support.annotation.NonNull;

import com.belbelix.sdk.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * One server per test instance: setUp starts it and tearDown shuts it down, so responses
     * queued in one test never reach another.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    @Test
    public void postSendsBodyAndContentTypeAndReadsStatusAndHeaders() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("ETag", "v1").setBody("created"));

        // The If-None-Match header is added with a null value; the request assertions below show
        // it is left off the request rather than sent empty.
        HttpResponse<String> response = new HttpClient().execute(new HttpRequest.Builder()
                .setHttpMethod(HttpMethod.POST)
                .setUrl(server.url("/log").toString())
                .setBody(new HttpBody("[{\"a\":1}]", "application/json"))
                .addHeader("If-None-Match", null)
                .build());

        assertEquals(201, response.getStatusCode());
        assertEquals("created", response.getContent());
        // The server sets "ETag" and the lookup uses "etag", so getHeader must match names without
        // regard to case.
        assertEquals("v1", response.getHeader("etag"));
        // takeRequest returns the request as the server received it, so the method, content type
        // and body below are checked on the wire.
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("[{\"a\":1}]", request.getBody().readUtf8());
        assertNull(request.getHeader("If-None-Match"));
    }

    @Test
    public void errorAndNotModifiedStatusesGiveAStreamInsteadOfThrowing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("no such ad"));
        server.enqueue(new MockResponse().setResponseCode(304));
        final String url = server.url("/template").toString();

        // No method is set, and the recorded request shows GET is the default; the 404 body comes
        // back as content rather than as an exception.
        HttpResponse<String> notFound = new HttpClient(false).execute(new HttpRequest.Builder().setUrl(url).build());
        assertEquals(404, notFound.getStatusCode());
        assertEquals("no such ad", notFound.getContent());
        assertEquals("GET", server.takeRequest().getMethod());

        HttpResponse<Integer> notModified = new HttpClient(false).execute(
                new HttpRequest.Builder().setUrl(url).addHeader("If-None-Match", "v1").build(),
                new ResponseContentFactory<Integer>() {
                    @NonNull
                    @Override
                    public ResponseContent<Integer> create(int statusCode, @NonNull InputStream inputStream)
                            throws IOException {
                        // Reads the whole stream and keeps only its byte count; a 304 has no body,
                        // so the expected content is 0.
                        final int length = IOUtils.toByteArray(inputStream).length;
                        return new ResponseContent<Integer>() {
                            @Override
                            public Integer getContent() {
                                return length;
                            }
                        };
                    }
                });
        assertEquals(304, notModified.getStatusCode());
        assertEquals(Integer.valueOf(0), notModified.getContent());
        assertEquals("v1", server.takeRequest().getHeader("If-None-Match"));
    }

    @Test
    public void connectionFailureThrows() throws IOException {
        final String url = server.url("/").toString();
        // The URL is taken before shutdown, so the request targets a port with nothing listening
        // and the connection fails.
        server.shutdown();
        try {
            new HttpClient(1000).execute(new HttpRequest.Builder().setUrl(url).build());
            fail();
        } catch (IOException expected) {
        }
    }
}
