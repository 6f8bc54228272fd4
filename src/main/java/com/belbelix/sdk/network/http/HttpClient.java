/*
 * Sends an HttpRequest over HttpURLConnection and gives the response body to a
 * ResponseContentFactory, whose content is stored in the returned HttpResponse along with the
 * status and header map. The String variant of execute wraps the generic one with a factory that
 * decodes UTF-8 text. Each call opens, uses and disconnects its own connection, so an instance
 * carries only two final settings: the cache flag and the timeout.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.utils.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Blocking HTTP client on HttpURLConnection. Any status the server answers with is returned, not
 * thrown: only a failed connection or transfer throws IOException.
 */
public final class HttpClient {

    /**
     * Thirty seconds, applied separately to opening the connection and to each blocking read.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 30000;

    private final boolean useCaches;

    private final int timeoutMillis;

    public HttpClient() {
        this(true, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * @param useCaches whether responses may come from and go to the installed HTTP cache
     */
    public HttpClient(boolean useCaches) {
        this(useCaches, DEFAULT_TIMEOUT_MILLIS);
    }

    public HttpClient(int timeoutMillis) {
        this(true, timeoutMillis);
    }

    /**
     * Every public constructor ends here; useCaches defaults to true and the timeout to 30000 ms.
     */
    private HttpClient(boolean useCaches, int timeoutMillis) {
        this.useCaches = useCaches;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Reads the body as UTF-8 text.
     */
    @NonNull
    @WorkerThread
    public HttpResponse<String> execute(@NonNull HttpRequest request) throws IOException {
        return execute(request, new ResponseContentFactory<String>() {
            @NonNull
            @Override
            public ResponseContent<String> create(int statusCode, @NonNull InputStream inputStream) throws IOException {
                // The whole body is read and decoded as UTF-8, whatever charset the server
                // declares; for a 404 this is the text of the error body.
                final String text = new String(IOUtils.toByteArray(inputStream), Charset.forName("UTF-8"));
                return new ResponseContent<String>() {
                    @Override
                    public String getContent() {
                        return text;
                    }
                };
            }
        });
    }

    /**
     * The factory gets the body of every status: the error body for 4xx and 5xx, an empty stream
     * when there is none (e.g. 304).
     */
    @NonNull
    @WorkerThread
    public <T> HttpResponse<T> execute(@NonNull HttpRequest request,
                                       @NonNull ResponseContentFactory<T> factory) throws IOException {
        // openConnection does not connect yet; that happens on getOutputStream or getResponseCode,
        // so every setting below has to come before those calls.
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setUseCaches(useCaches);
            // name() gives the constant's spelling, GET or POST, which is the form
            // setRequestMethod expects.
            connection.setRequestMethod(request.method.name());
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Request headers are set first, so a Content-Type added through the builder is
            // overwritten by the body's own content type.
            if (request.body != null) {
                final byte[] bytes = request.body.getBytes();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.body.getContentType());
                // Fixed-length mode sends a Content-Length of exactly bytes.length and streams the
                // body without buffering it.
                connection.setFixedLengthStreamingMode(bytes.length);
                final OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            // Sends the request if it has not gone out yet; a network failure throws IOException,
            // while any HTTP status, 500 included, comes back as a number.
            final int status = connection.getResponseCode();
            // From 400 up getInputStream would throw, so the error stream is read instead; a 404,
            // for example, yields the server's error page.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream returns null when there is no error body; the empty stream keeps the
            // factory's non-null stream contract.
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }
            try {
                // getContent is called before the finally block closes the stream, so a factory
                // may defer reading until getContent runs.
                final ResponseContent<T> content = factory.create(status, in);
                return new HttpResponse<>(status, content.getContent(), connection.getHeaderFields());
            } finally {
                IOUtils.closeInputStream(in);
            }
        } finally {
            // Runs even when writing, reading or the factory throws.
            connection.disconnect();
        }
    }
}
