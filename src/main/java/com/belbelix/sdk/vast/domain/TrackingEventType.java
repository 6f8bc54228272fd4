/*
 * Maps each VAST Tracking event name to a constant that keeps the name. parse() finds a constant
 * by scanning values() in order.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The event attribute of a Tracking element, as VAST spells it.
 */
enum TrackingEventType {
    CREATIVE_VIEW("creativeView"),
    START("start"),
    FIRST_QUARTILE("firstQuartile"),
    MID_POINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"),
    COMPLETE("complete"),
    PAUSE("pause"),
    RESUME("resume"),
    CLOSE("close"),
    CLOSE_LINEAR("closeLinear"),
    PROGRESS("progress"),
    SKIP("skip"),
    MUTE("mute"),
    UNMUTE("unmute"),
    REWIND("rewind"),
    FULLSCREEN("fullscreen"),
    EXIT_FULLSCREEN("exitFullscreen");

    @NonNull
    private final String vastName;

    TrackingEventType(@NonNull String vastName) {
        this.vastName = vastName;
    }

    /**
     * Matches case-insensitively; null for a missing or unknown name.
     */
    @Nullable
    static TrackingEventType parse(@Nullable String vastEventName) {
        for (TrackingEventType type : values()) {
            // equalsIgnoreCase returns false for null, so a null name passes every constant and
            // reaches the null result; "FirstQuartile" matches FIRST_QUARTILE.
            if (type.vastName.equalsIgnoreCase(vastEventName)) {
                return type;
            }
        }
        return null;
    }
}
