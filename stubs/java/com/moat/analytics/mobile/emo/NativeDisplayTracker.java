package com.moat.analytics.mobile.emo;

import android.app.Activity;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for a Moat native display tracker (not served): records what it is told.
 */
public class NativeDisplayTracker {
    private final View view;
    private final String partnerCode;
    private final Map<String, String> adIds;
    private Activity activity;
    private boolean tracking;

    NativeDisplayTracker(View view, String partnerCode, Map<String, String> adIds) {
        this.view = view;
        this.partnerCode = partnerCode;
        this.adIds = adIds;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only sets a flag here, where Moat's tracker starts measuring and reporting the view's
     * viewability.
     */
    public void startTracking() {
        tracking = true;
    }

    public void stopTracking() {
        tracking = false;
    }

    public View getView() {
        return view;
    }

    public Map<String, String> getAdIds() {
        return adIds;
    }

    public boolean isTracking() {
        return tracking;
    }
}
