/*
 * Hands analytics to Tapjoy's static API. start sets the Tapjoy user id from the logged-in user,
 * and each event is tracked immediately under category "app". stop and timed-event ends do
 * nothing.
 */
package com.gartabex.android.analytics;

import android.content.Context;

import com.tapjoy.Tapjoy;
import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Reports events to Tapjoy's CRM as tracked events (category "app", the attributes as JSON in the
 * first parameter), under the logged-in user's id.
 */
public class TapjoyCRMReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "TJ";

    private static final String CATEGORY = "app";

    private final GartaBexAPI gartaBexAPI;

    public TapjoyCRMReporter(Context context, GartaBexAPI gartaBexAPI) {
        this.gartaBexAPI = gartaBexAPI;
    }

    @Override
    public void start(Object npi) {
        // Reads the user from the API held since construction, not from the npi argument. With
        // nobody logged in, the Tapjoy user id is left unchanged.
        User user = gartaBexAPI.getUserService().getLoggedInUser();
        if (user != null) {
            Tapjoy.setUserID(user.getUserId());
        }
    }

    @Override
    public void stop() {
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        // A null map sends no parameter string, while an empty map sends "{}".
        String parameters = eventAttributes != null ? new JSONObject(eventAttributes).toString() : null;
        Tapjoy.trackEvent(CATEGORY, eventName, parameters, null, 0);
    }

    @Override
    public void endTimedLogEvent(String eventName) {
    }
}
