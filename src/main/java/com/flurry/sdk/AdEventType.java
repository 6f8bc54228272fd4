package com.flurry.sdk;

/**
 * The events reported about an ad.
 */
public enum AdEventType {
    EV_PARTIAL_VIEWED,
    EV_RENDERED,
    EV_CLICKED,
    EV_AD_CLOSED,
    EV_RENDER_FAILED
}
