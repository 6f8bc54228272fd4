package com.flurry.sdk;

/**
 * Hears that a report has been added to its session.
 */
public interface ReportListener {
    void onReported(ReportRequest request);
}
