package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for Firebase Analytics (not served): keeps, in order, the events an application logged
 * while collection is on and the user id; a run reads them back with getLoggedEvents.
 */
public class FirebaseAnalytics {
    private static final Map<Context, FirebaseAnalytics> INSTANCES = new WeakHashMap<>();

    private final List<Bundle> events = new ArrayList<>();
    private boolean collectionEnabled = true;
    private String userId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        FirebaseAnalytics instance = INSTANCES.get(application);
        if (instance == null) {
            instance = new FirebaseAnalytics();
            INSTANCES.put(application, instance);
        }
        return instance;
    }

    /** Keeps the event as a bundle of its parameters plus "name" (null parameters: none). */
    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Bundle event = params != null ? new Bundle(params) : new Bundle();
        event.putString("name", name);
        events.add(event);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /** For a run: the events logged so far, and forgets them. */
    public synchronized List<Bundle> getLoggedEvents() {
        List<Bundle> logged = new ArrayList<>(events);
        events.clear();
        return logged;
    }

    /** For a run: the user id last set. */
    public synchronized String getUserId() {
        return userId;
    }
}
