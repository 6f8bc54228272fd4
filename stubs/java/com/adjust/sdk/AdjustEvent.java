package com.adjust.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an Adjust event (not served): its token and callback parameters.
 */
public class AdjustEvent {
    public final String eventToken;
    public final Map<String, String> callbackParameters = new HashMap<>();

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        callbackParameters.put(key, value);
    }
}
