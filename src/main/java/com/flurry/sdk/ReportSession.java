package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * An analytics session: the reports logged in it, in the order they were dispatched.
 */
public class ReportSession {
    public final long startTime = System.currentTimeMillis();
    private final List<ReportRequest> reports = new ArrayList<>();

    synchronized void add(ReportRequest request) {
        reports.add(request);
    }

    public synchronized List<ReportRequest> getReports() {
        return new ArrayList<>(reports);
    }
}
