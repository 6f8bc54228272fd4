/*
 * Forwards analytics calls to Flurry's static agent. The constructor starts the agent from the
 * remote config, and start and stop bracket a session.
 */
package com.gartabex.android.analytics;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.gartabex.analytics.NPAnalyticsReporter;

import java.util.HashMap;

/**
 * Reports to Flurry: a session from start to stop, each event timed so endTimedLogEvent can close
 * it.
 */
public class FlurryAnalyticsReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "FLR";

    private final Context context;

    public FlurryAnalyticsReporter(Context context, ExtendedFlurryAgent.FlurryAnalyticsConfig config) {
        this.context = context;
        // The boolean from init is not kept, so the reporter is built whether or not Flurry was
        // actually started.
        ExtendedFlurryAgent.init(context, config);
    }

    @Override
    public void start(Object npi) {
        // start and stop both pass the context stored at construction, so each session end matches
        // its start.
        FlurryAgent.onStartSession(context);
    }

    @Override
    public void stop() {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        FlurryAgent.logEvent(eventName, eventAttributes, true);
    }

    @Override
    public void endTimedLogEvent(String eventName) {
        FlurryAgent.endTimedEvent(eventName);
    }
}
