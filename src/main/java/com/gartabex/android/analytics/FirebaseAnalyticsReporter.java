/*
 * Maps the reporter lifecycle onto Firebase Analytics collection. start turns collection on and
 * tags the logged-in user, and stop turns it off. Events and ends pass through only while the flag
 * set by setSetLogEventPermitted is true.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports to Firebase Analytics. The analytics wrapper says before each event whether Firebase may
 * log it (setSetLogEventPermitted); Firebase has no timed events, so an end is logged only when
 * permitted too.
 */
public class FirebaseAnalyticsReporter implements NPAnalyticsReporter {

    public static final String REPORTER_NAME = "FB";

    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Volatile, so a permission change made on one thread is seen by the thread that logs next. It
     * starts permitted, so events flow until the wrapper says otherwise.
     */
    private volatile boolean logEventPermitted = true;

    public FirebaseAnalyticsReporter(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void setSetLogEventPermitted(boolean permitted) {
        logEventPermitted = permitted;
    }

    @Override
    public void start(Object npi) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Only a GartaBexAPI argument can supply a user id. Any other object, or no logged-in
        // user, leaves the Firebase user id as it was.
        if (npi instanceof GartaBexAPI) {
            User user = ((GartaBexAPI) npi).getUserService().getLoggedInUser();
            if (user != null) {
                firebaseAnalytics.setUserId(user.getUserId());
            }
        }
    }

    @Override
    public void stop() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

    @Override
    public void buildLogEvent(String eventName, HashMap<String, String> eventAttributes) {
        if (!logEventPermitted) {
            return;
        }
        // Every attribute becomes a string parameter. A null map still logs the event, with an
        // empty bundle.
        Bundle params = new Bundle();
        if (eventAttributes != null) {
            for (Map.Entry<String, String> attribute : eventAttributes.entrySet()) {
                params.putString(attribute.getKey(), attribute.getValue());
            }
        }
        firebaseAnalytics.logEvent(eventName, params);
    }

    @Override
    public void endTimedLogEvent(String eventName) {
        if (logEventPermitted) {
            firebaseAnalytics.logEvent(eventName, null);
        }
    }
}
