package com.tapjoy;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Stand-in for the Tapjoy SDK's entry point (not served). connect succeeds for any non-empty SDK
 * key; tracked events and the user id are kept for a run to read. What the ad server would decide,
 * a run says: whether placements have content (setContentAvailable) and how the shown content
 * ends (finishShownContent: video completed or not, then dismissed).
 */
public class Tapjoy {
    private static final List<String[]> trackedEvents = new ArrayList<>();
    private static boolean connected;
    private static String userId;
    private static boolean contentAvailable;
    private static TJPlacement shown;

    public static synchronized void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                                            TJConnectListener listener) {
        connected = sdkKey != null && !sdkKey.isEmpty();
        if (connected) {
            listener.onConnectSuccess();
        } else {
            listener.onConnectFailure();
        }
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    public static synchronized void setUserID(String id) {
        userId = id;
    }

    public static synchronized void trackEvent(String category, String name, String parameter1, String parameter2,
                                               long value) {
        trackedEvents.add(new String[]{category, name, parameter1, parameter2, String.valueOf(value)});
    }

    static synchronized boolean hasContent() {
        return contentAvailable;
    }

    static synchronized void setShown(TJPlacement placement) {
        shown = placement;
    }

    /** For a run: whether placements requested from now on get content. */
    public static synchronized void setContentAvailable(boolean available) {
        contentAvailable = available;
    }

    /** For a run: ends the content on screen, its video watched to the end or not. */
    public static void finishShownContent(boolean videoCompleted) {
        TJPlacement placement;
        synchronized (Tapjoy.class) {
            placement = shown;
            shown = null;
        }
        if (placement != null) {
            placement.finish(videoCompleted);
        }
    }

    /** For a run: each tracked event as {category, name, parameter1, parameter2, value}; forgets them. */
    public static synchronized List<String[]> getTrackedEvents() {
        List<String[]> events = new ArrayList<>(trackedEvents);
        trackedEvents.clear();
        return events;
    }

    /** For a run: the user id last set. */
    public static synchronized String getUserID() {
        return userId;
    }
}
