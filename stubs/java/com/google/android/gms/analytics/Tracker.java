package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (not served): keeps the hits sent for its tracking id
 * ("&tid" added), unless the analytics instance is in dry-run mode; a run reads them back.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public synchronized void send(Map<String, String> hit) {
        if (analytics.isDryRunEnabled()) {
            return;
        }
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&tid", trackingId);
        hits.add(sent);
    }

    /** For a run: the hits sent so far, and forgets them. */
    public synchronized List<Map<String, String>> getSentHits() {
        List<Map<String, String>> sent = new ArrayList<>(hits);
        hits.clear();
        return sent;
    }
}
