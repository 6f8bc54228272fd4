package com.gartabex.analytics;

import com.gartabex.network.NetworkWrapper;

/**
 * Holds the analytics wrapper and uploads the analytics events queued in the database.
 */
public interface NPAnalyticsManager {

    void setNetworkWrapper(NetworkWrapper networkWrapper);

    NPAnalyticsWrapper getNpAnalyticsWrapper();

    /** Queues one event (its JSON) in the database until the next upload. */
    void queueEvent(String eventJson);

    /** Uploads the queued events and removes the ones the server took. */
    void sendEvents();
}
