/*
 * Carries one event's name, params, context, session and listener. EventDispatcher calls send,
 * which appends the request to its session before telling the listener, so the listener already
 * finds it in getReports.
 */
package com.flurry.sdk;

import android.content.Context;

import java.util.Map;

/**
 * One event to report: logged into its session, then told to its listener.
 */
public final class ReportRequest {
    public final ReportConfig config;
    public final Map<String, String> args;
    public final Context context;
    public final ReportSession session;
    public final ReportListener listener;

    public ReportRequest(ReportConfig config, Map<String, String> args, Context context,
            ReportSession session, ReportListener listener) {
        this.config = config;
        this.args = args;
        this.context = context;
        this.session = session;
        this.listener = listener;
    }

    void send() {
        session.add(this);
        listener.onReported(this);
    }
}
