package com.gartabex.util;

/**
 * Logging utility.
 * The initialize method should be called with a custom {@link Logger.Log} object to set
 * the log implementation to be used. Failing to initialize throws an {@link UnsupportedOperationException}
 * on any of the logging methods.
 */
public class Logger {

    public interface Log {

        public void debug(String TAG, String message);
        public void debugTime(String TAG, long millis);

        public void error(String TAG, Exception e);
        public void error(String TAG, String error);

    }

    private static Log logInstance;

    /**
     * Every logging method calls this first, so logging before initialize throws
     * UnsupportedOperationException instead of a NullPointerException.
     */
    private static void checkLogger() throws UnsupportedOperationException {
        if (logInstance == null) {
            throw new UnsupportedOperationException("Logger needs to be initialized");
        }
    }

    public static void debug(String TAG, String message) {
        checkLogger();
        logInstance.debug(TAG, message);
    }

    public static void debugTime(String TAG, long millis) {
        checkLogger();
        logInstance.debugTime(TAG, millis);
    }

    public static void error(String TAG, Exception e) {
        checkLogger();
        logInstance.error(TAG, e);
    }

    public static void error(String TAG, String error) {
        checkLogger();
        logInstance.error(TAG, error);
    }

    /**
     * Logs the message, then the throwable (an Exception with its trace, anything else as text).
     */
    public static void error(String TAG, String message, Throwable t) {
        checkLogger();
        logInstance.error(TAG, message);
        if (t instanceof Exception) {
            logInstance.error(TAG, (Exception) t);
        } else {
            logInstance.error(TAG, String.valueOf(t));
        }
    }

    /**
     * Replaces any earlier instance. Passing null makes every later logging call throw again.
     */
    public static void initialize(Log logInstance) {
        synchronized (Logger.class) {
            Logger.logInstance = logInstance;
        }
    }
}
