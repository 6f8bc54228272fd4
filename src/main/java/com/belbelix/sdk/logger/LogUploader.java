/*
 * Sends a batch of LogEntry records to a fixed URL as one JSON array in a POST through the SDK's
 * HttpClient.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.HttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LogUploader {

    @NonNull
    private final HttpClient client;

    @NonNull
    private final String url;

    LogUploader(@NonNull HttpClient client, @NonNull String url) {
        this.client = client;
        this.url = url;
    }

    @NonNull
    private static JSONArray toJsonArray(@NonNull List<LogEntry> logEntries) {
        JSONArray jsonArray = new JSONArray();
        for (LogEntry logEntry : logEntries) {
            JSONObject jsonObject = logEntry.toJson();
            // Entries whose toJson returns null are left out and the rest are still sent.
            if (jsonObject != null) jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    void upload(@NonNull List<LogEntry> logs) {
        // An empty batch sends no request at all.
        if (logs.isEmpty()) return;
        try {
            // The response is not examined and an IOException is swallowed, so a failed upload
            // simply loses this batch.
            client.execute(new HttpRequest.Builder()
                    .setHttpMethod(HttpMethod.POST)
                    .setUrl(url)
                    .setBody(new HttpBody(toJsonArray(logs).toString(), "application/json"))
                    .build()
            );
        } catch (IOException ignored) {
        }
    }
}
