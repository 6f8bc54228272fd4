package com.gartabex.android.analytics;

import android.content.Context;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.npi.GartaBexAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The app's own analytics: each event as JSON {event, timestamp, attributes} queued through
 * NPAnalyticsManager, which uploads the queue when the app has gone to the background and when the
 * reporter stops. The house log has no timed events.
 */
public class HouseAnalyticsReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "DNY";

    private final GartaBexAPI gartaBexAPI;

    public HouseAnalyticsReporter(Context context, GartaBexAPI gartaBexAPI) {
        this.gartaBexAPI = gartaBexAPI;
    }

    @Override
    public void start(Object npi) {
    }

    @Override
    public void stop() {
        getManager().sendEvents();
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        JSONObject event = new JSONObject();
        try {
            event.put("event", eventName);
            event.put("timestamp", System.currentTimeMillis());
            event.put("attributes", new JSONObject(eventAttributes != null ? eventAttributes : new HashMap<String, String>()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        getManager().queueEvent(event.toString());
    }

    @Override
    public void endTimedLogEvent(String eventName) {
    }

    public void changedToBackgroundWithDelay() {
        getManager().sendEvents();
    }

    private NPAnalyticsManager getManager() {
        return gartaBexAPI.getNpAnalyticsManager();
    }
}
