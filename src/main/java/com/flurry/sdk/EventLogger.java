/*
 * Turns a post event into a report: it logs the type, post id and message at info level, then
 * reports an event named after the type, with postId and message params, into one shared session
 * at priority 1.
 */
package com.flurry.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the events of posts and reports them, with the post id, in the posts' session.
 */
public final class EventLogger {
	private static final String TAG = EventLogger.class.getSimpleName();
	static final ReportSession session = new ReportSession();
	/**
	 * One listener for every post event; it only writes the event name to the debug log.
	 */
	private static final ReportListener listener =
			request -> Logger.log(3, TAG, "Event logged: " + request.config.eventName);

	private EventLogger() {
	}

	public static void logEvent(EventType type, int postId, String message) {
		Logger.log(4, TAG, type + " for post " + postId + ": " + message);
		Map<String, String> params = new HashMap<>();
		params.put("postId", String.valueOf(postId));
		params.put("message", message);
		EventReporter.reportEvent(new ReportConfig(type.name()), params, ContextHolder.getInstance().context, session, listener, 1);
	}
}
