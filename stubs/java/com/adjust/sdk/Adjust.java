package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust SDK's entry point (not served): started with a config, it keeps the
 * events tracked while it runs (between onResume and onPause, as the SDK sends them) for a run to
 * read; events tracked while paused are kept too, sent at the next resume.
 */
public class Adjust {
    private static final List<AdjustEvent> sent = new ArrayList<>();
    private static final List<AdjustEvent> pending = new ArrayList<>();
    private static AdjustConfig config;
    private static boolean resumed;

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        if (config == null) {
            return;
        }
        (resumed ? sent : pending).add(event);
    }

    public static synchronized void onResume() {
        resumed = true;
        sent.addAll(pending);
        pending.clear();
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    /** For a run: the events sent so far, and forgets them. */
    public static synchronized List<AdjustEvent> getSentEvents() {
        List<AdjustEvent> events = new ArrayList<>(sent);
        sent.clear();
        return events;
    }

    /** For a run: the config Adjust was started with. */
    public static synchronized AdjustConfig getConfig() {
        return config;
    }
}
