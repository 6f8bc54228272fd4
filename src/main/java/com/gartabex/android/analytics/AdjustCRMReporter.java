/*
 * Sends the app's analytics calls to the Adjust SDK. The constructor configures the SDK once,
 * using the app token from resources. start and stop map to resume and pause, and each logged
 * event becomes an Adjust event that is tracked right away.
 */
package com.gartabex.android.analytics;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.android.R;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports events to Adjust (the event name as its token, the attributes as callback parameters),
 * in the production environment for LIVE and the sandbox for every other one.
 */
public class AdjustCRMReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "ADJ";

    public AdjustCRMReporter(Context context, GartaBexAPI gartaBexAPI) {
        // The environment is compared by reference against the enum constant, so any other
        // environment, a null one included, goes to the sandbox.
        String environment = gartaBexAPI.getStorage().getEnvironment() == UrlHelper.Environments.LIVE
                ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
        Adjust.onCreate(new AdjustConfig(context, context.getString(R.string.adjust_app_token), environment));
    }

    @Override
    public void start(Object npi) {
        Adjust.onResume();
    }

    @Override
    public void stop() {
        Adjust.onPause();
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        AdjustEvent event = new AdjustEvent(eventName);
        // With a null attribute map the event is still tracked, just without callback parameters.
        if (eventAttributes != null) {
            for (Map.Entry<String, String> attribute : eventAttributes.entrySet()) {
                event.addCallbackParameter(attribute.getKey(), attribute.getValue());
            }
        }
        Adjust.trackEvent(event);
    }

    /**
     * Adjust events here are never timed, so ending one has nothing to close.
     */
    @Override
    public void endTimedLogEvent(String eventName) {
    }
}
