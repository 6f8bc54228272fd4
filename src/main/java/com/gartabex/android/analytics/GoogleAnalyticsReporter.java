/*
 * Sends events through a Google Analytics tracker built once in the constructor. start, stop and
 * endTimedLogEvent do nothing, so buildLogEvent is the only path that reaches Google Analytics.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gartabex.analytics.NPAnalyticsReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports to Google Analytics as event hits (category "app", action the event name, each attribute
 * under its own key). Without a tracking id nothing is sent; GA has no timed events.
 */
public class GoogleAnalyticsReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "GA";

    private static final String CATEGORY = "app";

    private final GoogleAnalytics googleAnalytics;
    private final Tracker tracker;

    public GoogleAnalyticsReporter(Context context, String trackingId, boolean dryRun) {
        googleAnalytics = GoogleAnalytics.getInstance(context);
        // With dryRun true, the GA library builds hits but does not send them to its servers; this
        // is applied to the shared instance before the tracker is made.
        googleAnalytics.setDryRun(dryRun);
        // A null or empty tracking id leaves tracker null, and buildLogEvent checks for that
        // before each event.
        tracker = TextUtils.isEmpty(trackingId) ? null : googleAnalytics.newTracker(trackingId);
    }

    @Override
    public void start(Object npi) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(CATEGORY).setAction(eventName);
        if (eventAttributes != null) {
            for (Map.Entry<String, String> attribute : eventAttributes.entrySet()) {
                // Each attribute is written as a raw hit field under its key, after category and
                // action. An attribute using one of those fields' keys would replace them.
                event.set(attribute.getKey(), attribute.getValue());
            }
        }
        tracker.send(event.build());
    }

    @Override
    public void endTimedLogEvent(String eventName) {
    }
}
