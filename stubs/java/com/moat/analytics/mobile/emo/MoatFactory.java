package com.moat.analytics.mobile.emo;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Moat SDK's tracker factory (not served): makes recording trackers and keeps
 * every tracker it made.
 */
public class MoatFactory {
    private static final List<NativeDisplayTracker> CREATED = new ArrayList<>();

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public NativeDisplayTracker createNativeDisplayTracker(View view, String partnerCode, Map<String, String> adIds) {
        NativeDisplayTracker tracker = new NativeDisplayTracker(view, partnerCode, adIds);
        CREATED.add(tracker);
        return tracker;
    }

    public static List<NativeDisplayTracker> getCreatedTrackers() {
        return CREATED;
    }
}
