/*
 * Wraps a report's config, arguments, context, session and listener in a request, attaches the
 * priority, and hands the message to the shared dispatcher.
 */
package com.flurry.sdk;

import android.content.Context;

import java.util.Map;

public final class EventReporter {
	public static void reportEvent(
		ReportConfig config,
		Map<String, String> args,
		Context context,
		ReportSession session,
		ReportListener listener,
		int priority) {
		// A missing context, session or listener drops the report silently; config and args are
		// passed on unchecked.
		if (context == null || session == null || listener == null) {
			return;
		}
		ReportRequest request = new ReportRequest(config, args, context, session, listener);
		ReportMessage message = new ReportMessage();
		message.request = request;
		message.priority = priority;
		EventDispatcher.getInstance().dispatch(message);
	}
}
