package com.gartabex.analytics;

import com.gartabex.network.NetworkWrapper;

import java.util.Map;

/**
 * Holds the analytics wrapper and uploads the analytics events queued in the database.
 */
public interface NPAnalyticsManager {

    void setNetworkWrapper(NetworkWrapper networkWrapper);

    NPAnalyticsWrapper getNpAnalyticsWrapper();

    /**
     * Queues one of the app's own events (off the UI thread: a full queue is uploaded then).
     */
    void logEvent(String name, Map<String, String> attributes);

    /**
     * Uploads the queued events on the calling thread; true when none is left.
     */
    boolean uploadEvents();
}
