/*
 * JSON client over HttpURLConnection. open builds a connection to BASE_URL plus a relative path,
 * with fixed timeouts. get checks for a 2xx answer and parses the body with Gson into the
 * requested type. send optionally writes a Gson-serialised body and reports success as a boolean
 * instead of throwing. Every call opens its own connection and disconnects it in finally.
 */
package com.zalnomex.core.gfycatapi;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * JSON calls to the GIF API.
 */
public class GfyApi {
    public static final String BASE_URL = "https://gifapi.example/v1/";
    /**
     * Applies to both connect and read, so a call can block for up to about 15 seconds in each
     * phase.
     */
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new Gson();

    public <T> T get(String path, Class<T> type) throws IOException {
        HttpURLConnection connection = open("GET", path);
        try {
            check(connection);
            // try-with-resources closes the stream before the outer finally disconnects.
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, type);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends a PUT, POST or DELETE with an optional JSON body; true if the API accepted it.
     */
    public boolean send(String method, String path, Object body) throws IOException {
        HttpURLConnection connection = open(method, path);
        try {
            if (body != null) {
                // setDoOutput must be set before getOutputStream is called. The body is fully
                // written before getResponseCode, which then completes the request.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // A 204 gives true and a 404 gives false; only I/O failures throw.
            return code >= 200 && code < 300;
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    private static void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            // The message carries the status code and the request URL.
            throw new IOException("GIF API answered " + code + " for " + connection.getURL());
        }
    }
}
