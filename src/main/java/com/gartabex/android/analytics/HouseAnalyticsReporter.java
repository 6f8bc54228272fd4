package com.gartabex.android.analytics;

import android.content.Context;

import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;

/**
 * The app's own analytics: each event queued through NPAnalyticsManager, which uploads the queue
 * when the app has gone to the background and when the reporter stops. The house log has no timed
 * events.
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
        getManager().uploadEvents();
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        getManager().logEvent(eventName, eventAttributes);
    }

    @Override
    public void endTimedLogEvent(String eventName) {
    }

    public void changedToBackgroundWithDelay() {
        getManager().uploadEvents();
    }

    private NPAnalyticsManager getManager() {
        return gartaBexAPI.getNpAnalyticsManager();
    }
}
