package com.gartabex.analytics;

import java.util.HashMap;

/**
 * One analytics back end that NPAnalyticsWrapper forwards its events to.
 */
public interface NPAnalyticsReporter {

    void start(Object npi);

    void stop();

    void buildLogEvent(String eventName, HashMap<String, String> eventAttributes);

    void endTimedLogEvent(String eventName);
}
