package com.flurry.sdk;

/**
 * What a report is about: the name of the event it logs.
 */
public final class ReportConfig {
    public final String eventName;

    public ReportConfig(String eventName) {
        this.eventName = eventName;
    }
}
