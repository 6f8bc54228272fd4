/*
 * Routes tagged log messages to a pluggable Logger and puts a "[VAST]" prefix on each. Verbose,
 * debug and info messages pass only when debug mode is on or Android allows that level for tag
 * "VAST"; warnings and errors always pass. A Logger set through setLogger receives them; until one
 * is set, defaultLogger forwards them by reflection, with android.util.Log as the fallback. Both
 * settings are static fields shared by all callers.
 */
package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public final class VASTLog {

    /**
     * When true, lets verbose, debug and info messages through whatever the Android log level for
     * tag "VAST" is.
     */
    private static boolean debugMode;

    /**
     * Logger supplied by the caller; while it is null, getLogger hands out defaultLogger.
     */
    @Nullable private static Logger logger;

    /**
     * Forwards each level to the static method of the same name on
     * com.belbelix.sdk.logger.Logger. That method takes (String, String[]) or (String, Throwable,
     * String[]). If the lookup or the call fails, for example because that class is absent, the
     * message falls back to android.util.Log.e with tag "VAST".
     */
    @NonNull private static final Logger defaultLogger = new Logger() {
        @Override
        public void verbose(@NonNull String message) {
            reflectLog("verbose", message);
        }

        @Override
        public void debug(@NonNull String message) {
            reflectLog("debug", message);
        }

        @Override
        public void info(@NonNull String message) {
            reflectLog("info", message);
        }

        @Override
        public void warn(@NonNull String message) {
            reflectLog("warn", message);
        }

        @Override
        public void error(@NonNull String message) {
            reflectLog("error", message);
        }

        @Override
        public void error(@NonNull String message, @Nullable Throwable throwable) {
            reflectLogWithThrowable("error", message, throwable);
        }
    };

    @NonNull
    private static Logger getLogger() {
        if (logger == null) {
            return defaultLogger;
        }
        return logger;
    }

    private static void reflectLog(@NonNull String method, @NonNull String message) {
        try {
            // Any Exception, whether from Class.forName or from the call chain, ends in the catch
            // below; Errors are not caught.
            ReflectionEntry.call(null, method) //
                    .withTargetClass(Class.forName("com.belbelix.sdk.logger.Logger")) //
                    .withArgument(String.class, message) //
                    .withArgument(String[].class, null) //
                    .invoke();
        } catch (Exception error) {
            // The fallback logs at error level whatever the original level was, so verbose and
            // debug messages also show up as errors there.
            Log.e("VAST", message);
        }
    }

    private static void reflectLogWithThrowable(@NonNull String method, @NonNull String message, @Nullable Throwable throwable) {
        try {
            ReflectionEntry.call(null, method) //
                    .withTargetClass(Class.forName("com.belbelix.sdk.logger.Logger")) //
                    .withArgument(String.class, message) //
                    .withArgument(Throwable.class, throwable) //
                    .withArgument(String[].class, null) //
                    .invoke();
        } catch (Exception error) {
            // Same error-level fallback, with the throwable passed on so its stack trace is
            // logged.
            Log.e("VAST", message, throwable);
        }
    }

    private VASTLog() {
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        VASTLog.debugMode = debugMode;
    }

    /**
     * Replaces the logger for every later call; a null value would bring defaultLogger back,
     * because getLogger checks for null.
     */
    public static void setLogger(@NonNull Logger logger) {
        VASTLog.logger = logger;
    }

    public static void v(@NonNull String tag, @NonNull String message) {
        // The tag is folded into the message before the prefix is added, so v("Parser", "bad")
        // logs "[VAST] [Parser] bad".
        v(String.format("[%s] %s", tag, message));
    }

    public static void v(@NonNull String message) {
        // Log.isLoggable checks the log level the system has for tag "VAST"; either condition on
        // its own is enough.
        if (debugMode || Log.isLoggable("VAST", Log.VERBOSE)) {
            // The message goes in as a format argument, so a percent sign inside it is printed as
            // written and not read as a format code.
            getLogger().verbose(String.format("[VAST] %s", message));
        }
    }

    public static void d(@NonNull String tag, @NonNull String message) {
        d(String.format("[%s] %s", tag, message));
    }

    public static void d(@NonNull String message) {
        if (debugMode || Log.isLoggable("VAST", Log.DEBUG)) {
            getLogger().debug(String.format("[VAST] %s", message));
        }
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        i(String.format("[%s] %s", tag, message));
    }

    public static void i(@NonNull String message) {
        if (debugMode || Log.isLoggable("VAST", Log.INFO)) {
            getLogger().info(String.format("[VAST] %s", message));
        }
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        w(String.format("[%s] %s", tag, message));
    }

    public static void w(@NonNull String message) {
        // Warnings skip the level check and always reach the logger, as do all the error forms
        // below.
        getLogger().warn(String.format("[VAST] %s", message));
    }

    public static void e(@NonNull String tag, @NonNull String message, @Nullable Throwable throwable) {
        e(String.format("[%s] %s", tag, message), throwable);
    }

    public static void e(@NonNull String message, @Nullable Throwable throwable) {
        // A null throwable is passed on unchanged; the default logger then hands it to Log.e as
        // null in its fallback.
        getLogger().error(String.format("[VAST] %s", message), throwable);
    }

    public static void e(@NonNull String tag, @NonNull String message) {
        e(String.format("[%s] %s", tag, message));
    }

    public static void e(@NonNull String message) {
        getLogger().error(String.format("[VAST] %s", message));
    }

    /**
     * Receives messages that already carry their prefix, one call for each message that passed the
     * level check.
     */
    public interface Logger {

        void verbose(@NonNull String message);

        void debug(@NonNull String message);

        void info(@NonNull String message);

        void warn(@NonNull String message);

        void error(@NonNull String message);

        void error(@NonNull String message, @Nullable Throwable throwable);

    }
}
