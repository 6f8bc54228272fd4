/*
 * Queues analytics events as JSON strings in the database and uploads them in batches to the
 * analytics URL. logEvent serialises the name, current time and attributes, stores the string, and
 * calls uploadEvents on the same thread once the stored count reaches UPLOAD_BATCH. uploadEvents
 * reads every stored row, wraps the parsed events in one body under "events", and deletes the rows
 * only after a successful response. setNetworkWrapper must have been called for any upload to
 * happen; until then events only accumulate.
 */
package com.gartabex.analytics.impl;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.data.AnalyticsEventDB;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the analytics wrapper and the app's own analytics events: each is queued in the database
 * and the queue is uploaded to the analytics URL once it holds UPLOAD_BATCH events (or when asked),
 * then removed. Events that fail to upload stay queued for the next time.
 */
public class NPAnalyticsManagerImpl implements NPAnalyticsManager {

    private static final String TAG = "NPAnalyticsManagerImpl";
    /** Queued events that make an upload. */
    public static final int UPLOAD_BATCH = 20;

    private final DatabaseWrapper databaseWrapper;
    private final NPAnalyticsWrapper npAnalyticsWrapper;
    private final UrlHelper urlHelper;
    /**
     * volatile so that a wrapper set on one thread is seen by uploads on another. While it is
     * null, uploadEvents returns false and keeps the queue.
     */
    private volatile NetworkWrapper networkWrapper;

    public NPAnalyticsManagerImpl(DatabaseWrapper databaseWrapper, NPAnalyticsWrapper npAnalyticsWrapper, UrlHelper urlHelper) {
        this.databaseWrapper = databaseWrapper;
        this.npAnalyticsWrapper = npAnalyticsWrapper;
        this.urlHelper = urlHelper;
    }

    @Override
    public void setNetworkWrapper(NetworkWrapper networkWrapper) {
        this.networkWrapper = networkWrapper;
    }

    @Override
    public NPAnalyticsWrapper getNpAnalyticsWrapper() {
        return npAnalyticsWrapper;
    }

    /**
     * Queues the event (its name, attributes and time).
     */
    @Override
    public void logEvent(String name, Map<String, String> attributes) {
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        event.addProperty("timestamp", TimeTrackingUtil.getCurrentTime());
        JsonObject values = new JsonObject();
        if (attributes != null) {
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                // Values are stored as strings. A null map still gives an empty attributes object,
                // never a missing key.
                values.addProperty(attribute.getKey(), attribute.getValue());
            }
        }
        event.add("attributes", values);
        databaseWrapper.saveEvent(event.toString());
        // Checked after every save. Example: the 20th queued event triggers an upload. If that
        // upload fails, the 21st and every later event try again.
        if (databaseWrapper.getCountEventsSaved() >= UPLOAD_BATCH) {
            uploadEvents();
        }
    }

    /**
     * Uploads the queued events in one request and removes those sent.
     */
    @Override
    public synchronized boolean uploadEvents() {
        // An empty queue counts as success, even with no network wrapper set.
        List<AnalyticsEventDB> events = databaseWrapper.getEventsFromDatabase();
        if (events.isEmpty()) {
            return true;
        }
        if (networkWrapper == null) {
            return false;
        }
        JsonArray sent = new JsonArray();
        List<Integer> ids = new ArrayList<>();
        for (AnalyticsEventDB event : events) {
            // The id is collected before parsing. An unreadable row is therefore left out of the
            // body yet removed with the rest after a successful upload, so it is never retried.
            ids.add(event.getId());
            try {
                sent.add(new JsonParser().parse(event.getEvent()));
            } catch (JsonSyntaxException e) {
                Logger.error(TAG, "dropping unreadable event " + event.getId());
            }
        }
        JsonObject body = new JsonObject();
        body.add("events", sent);
        Response response = networkWrapper.doRequest(
                new GartabexRequest(urlHelper.getAnalyticUrl(), UrlHelper.HTTP_POST, body.toString()),
                new JsonResponse(JsonObject.class));
        // On failure nothing is removed, and the whole batch is sent again on the next call.
        if (!urlHelper.isSuccessful(response)) {
            Logger.error(TAG, "analytics upload failed: " + response.getResponseCode());
            return false;
        }
        databaseWrapper.removeEvents(ids);
        return true;
    }
}
