package com.gartabex.android.util;

import android.os.SystemClock;

import com.gartabex.util.TimeTrackingUtil;

/**
 * The device clock for TimeTrackingUtil: time since boot, which the user can't change.
 */
public class AndroidTimeTrackingHelper implements TimeTrackingUtil.TimeTrackingHelper {

    @Override
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime();
    }
}
