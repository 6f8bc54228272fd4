/*
 * Keeps one ViewImpressionTracker per view in a HashMap that holds the views strongly until
 * cleared. Adding a view again destroys its old tracker before building a new one, and clear
 * destroys every tracker before emptying the map.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.util.Printer;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"PackageVisibleField"})
public class ViewImpressionTrackerManager {

    @NonNull
    @VisibleForTesting
    final Map<View, ViewImpressionTracker> trackers;

    public ViewImpressionTrackerManager() {
        trackers = new HashMap<>();
    }

    public boolean add(@NonNull View view,
                       @NonNull ViewImpressionTracker.Listener listener,
                       @NonNull ImpressionOptions impressionOptions,
                       @NonNull VisibilityChecker visibilityChecker) {
        // Destroying the previous tracker stops its polling and pre-draw listener; if building the
        // new one fails, the destroyed tracker stays mapped until a later successful add or clear.
        final ViewImpressionTracker existing = trackers.get(view);
        if (existing != null) {
            existing.destroy();
        }
        final ViewImpressionTracker viewImpressionTracker = ViewImpressionTracker.from(
                view, listener, impressionOptions, visibilityChecker);
        if (viewImpressionTracker == null) {
            return false;
        }
        trackers.put(view, viewImpressionTracker);
        return true;
    }

    // Each tracker is destroyed before the map is emptied, so none keeps polling or listening once
    // it is no longer reachable from here.
    public void clear() {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.destroy();
        }
        trackers.clear();
    }

    // Each tracker is printed two spaces deeper than the given prefix.
    public void dump(@NonNull Printer printer, @NonNull String prefix) {
        for (ViewImpressionTracker tracker : trackers.values()) {
            tracker.dump(printer, prefix + "  ");
        }
    }
}
