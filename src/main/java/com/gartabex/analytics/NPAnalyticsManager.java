package com.gartabex.analytics;

import com.gartabex.network.NetworkWrapper;

/**
 * Holds the analytics wrapper and uploads the analytics events queued in the database.
 */
public interface NPAnalyticsManager {

    void setNetworkWrapper(NetworkWrapper networkWrapper);

    NPAnalyticsWrapper getNpAnalyticsWrapper();
}
