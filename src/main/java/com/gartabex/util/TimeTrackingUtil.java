package com.gartabex.util;

/**
 * Keeps the server's time: the last Date a response carried, moved on by the time elapsed since,
 * so a wrong device clock does not count.
 */
public class TimeTrackingUtil {

    /**
     * A clock that only moves forward (on Android, time since boot).
     */
    public interface TimeTrackingHelper {
        long getElapsedTime();
    }

    private static TimeTrackingHelper timeTrackingHelper;

    private static long lastServerTime = -1;

    private static long elapsedAtLastServerTime;

    public static synchronized void setTimeTrackingHelper(TimeTrackingHelper helper) {
        timeTrackingHelper = helper;
        lastServerTime = -1;
    }

    /**
     * Values of 0 or less (no Date header) are ignored.
     */
    public static synchronized void updateLastServerTime(long serverTime) {
        if (serverTime > 0) {
            lastServerTime = serverTime;
            elapsedAtLastServerTime = elapsed();
        }
    }

    /**
     * The server's time now, or the device's time while no server time is known.
     */
    public static synchronized long getCurrentTime() {
        if (lastServerTime <= 0) {
            return System.currentTimeMillis();
        }
        return lastServerTime + (elapsed() - elapsedAtLastServerTime);
    }

    private static long elapsed() {
        return timeTrackingHelper != null ? timeTrackingHelper.getElapsedTime() : System.currentTimeMillis();
    }
}
