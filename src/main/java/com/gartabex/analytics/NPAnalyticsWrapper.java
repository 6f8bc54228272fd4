/*
 * Declares the analytics contract: callers log named events with string parameters, optionally as
 * timed events ended later by name, and drive every analytics service through init, start,
 * attribute updates and stop; implementations are destroyable and receive API state changes.
 */
package com.gartabex.analytics;

import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;

public interface NPAnalyticsWrapper extends Destroyable, GartaBexAPI.StateChangeListener {

    public void buildLogEvent(String eventText, HashMap<String, String> parameter);

    public void buildLogEvent(String eventText, HashMap<String, String> parameter, boolean withEndTimedEvent);

    public void endTimedLogEvent(String str);

    /**
     * In the application shown, the GartaBexAPI instance is passed here and to
     * startAllAnalyticsServices.
     */
    public void initAllAnalyticsServices(Object object);

    public void startAllAnalyticsServices(Object object);

    public void stopAllAnalyticsServices();

    public void updateAllAnalyticsAttributes();

    public void setExecutorService(ExecutorService executor);
}
