/*
 * Refreshes the stored insights configuration once it has expired. run loads it from ConfigStorage
 * and returns at once while it is still valid. Otherwise it posts the configuration's request form
 * and merges a 200 answer into the stored copy. A network, status or JSON failure is saved back
 * with a higher failure count and a later expiry, so a later run retries.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Once the stored configuration has expired, posts it to the config url and merges the answer
 * into it. A failed update is counted and retried after one minute per failure.
 */
class ConfigJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final String url;
    @NonNull
    private final HttpClient client;

    ConfigJob(@NonNull Context context, @NonNull String url, @NonNull HttpClient client) {
        this.context = context;
        this.url = url;
        this.client = client;
    }

    @Override
    public void run() {
        final InsightsConfig config = ConfigStorage.load(context);
        // Nothing is sent until the stored expiry has passed, and the retry delay set in the catch
        // depends on this check.
        if (!config.isExpired()) {
            return;
        }
        try {
            final HttpResponse<String> response = client.execute(new HttpRequest.Builder()
                    .setHttpMethod(HttpMethod.POST)
                    .setUrl(url)
                    .setBody(config.toHttpRequest())
                    .build());
            // A non-200 status or a null body becomes an IOException, so it takes the same retry
            // path as a network failure.
            if (response.getStatusCode() != 200 || response.getContent() == null) {
                throw new IOException("HTTP " + response.getStatusCode());
            }
            // A body that is not a JSON object throws JSONException here and counts as a failure.
            final InsightsConfig received = new InsightsConfig.ConfigBuilder(new JSONObject(response.getContent())).build();
            ConfigStorage.save(context, config.mergeWith(received));
            Logger.logPrivate("Insights | configuration updated");
        } catch (IOException | JSONException e) {
            Logger.logPrivate("Insights | configuration update failed: " + e);
            // With a stored count of 2, this failure makes it 3 and sets the expiry to now + 3 ×
            // 60 000 ms = 180 000 ms; the delay grows by one minute for each failure.
            final int failures = config.numFailures + 1;
            ConfigStorage.save(context, config.toBuilder()
                    .setNumFailures(failures)
                    .setExpired(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * failures)
                    .build());
        }
    }
}
