/*
 * run loads the stored configuration, rotates the current key entry when needsRotation says so,
 * then walks the key history and builds a new set of entries to keep. Each file is found through
 * SignalsStorage by entry id, and the request body adds the visitor id from the shared insights
 * preferences. The configuration is saved only when a step produced a different object from the
 * stored one.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Rotates the signals file when the current key entry needs it (the entry goes to the key history
 * and writing goes on under a new id), then uploads the history entries whose time has come to
 * the configuration's endpoint. What was sent is removed; a failed upload is retried after one
 * minute per failure while the entry is kept (collectedSignalsTtl), then dropped.
 */
class SignalsJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final HttpClient client;
    @NonNull
    private final SignalsStorage cache;

    SignalsJob(@NonNull Context context, @NonNull HttpClient client, @NonNull SignalsStorage cache) {
        this.context = context;
        this.client = client;
        this.cache = cache;
    }

    @NonNull
    private static InsightsConfig rotate(@NonNull InsightsConfig config) {
        // The current entry keeps its id in the history, so it still names the same file, and new
        // signals go to a new file under the fresh UUID.
        final CacheEntry current = config.encryptionKey;
        return config.toBuilder()
                .setEncryptionKeys(new InsightsConfig.EncryptionKeys(config.encryptionKeys).toBuilder()
                        .add(current.toBuilder().setKeep(System.currentTimeMillis() + config.collectedSignalsTtl)))
                .setEncryptionKey(current.toBuilder()
                        .setId(UUID.randomUUID().toString())
                        .setExpired(null)
                        .setSignalSampleBytes(0L))
                .build();
    }

    private void upload(@NonNull String endpointUrl, @NonNull CacheEntry entry) throws IOException {
        final List<String> signals = cache.read(entry);
        // Nothing stored means no request; the caller then removes the entry as though it had been
        // sent.
        if (signals.isEmpty()) {
            return;
        }
        final String body;
        try {
            body = new JSONObject()
                    .put("id", entry.id)
                    .put("visitorId", VisitorIdJob.getVisitorId(context))
                    .put("signals", new JSONArray(signals))
                    .toString();
        } catch (JSONException e) {
            // Turned into an IOException so the caller handles it as a failed upload.
            throw new IOException(e);
        }
        final int status = client.execute(new HttpRequest.Builder()
                .setHttpMethod(HttpMethod.POST)
                .setUrl(endpointUrl)
                .setBody(new HttpBody(body, "application/json"))
                .build()).getStatusCode();
        // Any status outside 2xx fails, for example 304 or 500.
        if (status < 200 || status >= 300) {
            throw new IOException("HTTP " + status);
        }
    }

    @Override
    public void run() {
        final InsightsConfig stored = ConfigStorage.load(context);
        // rotate builds a new object, so the identity check at the end sees the change.
        InsightsConfig config = stored.needsRotation() ? rotate(stored) : stored;

        if (config.isUploadable()) {
            final Set<CacheEntry> left = new HashSet<>();
            for (CacheEntry entry : config.encryptionKeys) {
                // Entries whose isExpired is false stay in the history unchanged.
                if (!entry.isExpired()) {
                    left.add(entry);
                    continue;
                }
                try {
                    upload(config.endpointUrl, entry);
                    // The file is deleted only after a successful upload.
                    cache.remove(entry);
                    Logger.logPrivate("Insights | signals sent: " + entry.id);
                } catch (IOException e) {
                    Logger.logPrivate("Insights | signals upload failed: " + e);
                    if (entry.isKept()) {
                        // The backoff grows by one minute per failure: the third failure waits
                        // three minutes.
                        final int failures = entry.numFailures + 1;
                        left.add(entry.toBuilder()
                                .setNumFailures(failures)
                                .setExpired(System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * failures)
                                .build());
                    } else {
                        // Once isKept is false, the file is deleted and the entry is not added to
                        // left, so it drops out of the history.
                        cache.remove(entry);
                    }
                }
            }
            // The history becomes exactly left.
            config = config.toBuilder().setKeySet(left).build();
        }

        // A reference comparison, not equals.
        if (config != stored) {
            ConfigStorage.save(context, config);
        }
    }
}
