package com.flurry.sdk;

import android.content.Context;
import java.util.Map;

/**
 * Reports an ad event: logged into the ad's session, then told to its controller.
 */
public final class AdEventLogger {
    private AdEventLogger() {
    }

    public static void logEvent(AdEventType eventType, Map<String, String> params, Context context, AdSession session,
            AdUnitController listener, int priority) {
        EventReporter.reportEvent(new ReportConfig(eventType.name()), params, context, session,
                listener, priority);
    }
}
