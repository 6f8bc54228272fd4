/*
 * Static logging facade over one singleton. Each call prints to logcat through AndroidLogger,
 * gated by that logger's level, and is also passed to an optional ConfigurableLogger, which
 * configure builds from LoggerSettings (endpoint, batch size, level, send interval) and a
 * device-info listener. A read-write lock lets many threads dispatch at once while configure
 * replaces that logger exclusively. Private-level messages skip logcat and go only to the
 * ConfigurableLogger, and debug mode changes only the logcat level.
 */
package com.belbelix.sdk.logger;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.base.LoggerSettings;
import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.device.DeviceInfo;
import com.belbelix.sdk.device.DeviceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Logger {

    @NonNull
    private final AndroidLogger androidLogger;

    /**
     * A fair lock grants access in arrival order, so a configure call is not starved by a steady
     * stream of dispatching readers.
     */
    @NonNull
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    @Nullable
    private ConfigurableLogger listener;

    /**
     * The JVM initializes this holder class once, on the first getInstance call, which creates the
     * singleton without extra locking.
     */
    private static final class InstanceHolder {
        @NonNull
        private static final Logger instance = new Logger();
    }

    @NonNull
    private static Logger getInstance() {
        return InstanceHolder.instance;
    }

    private Logger() {
        this.androidLogger = new AndroidLogger();
    }

    public static void configure(@NonNull Context context, @Nullable LoggerSettings settings) {
        getInstance().applyConfig(context, settings);
    }

    private void logException(@NonNull String message, @NonNull Throwable throwable) {
        // The stack trace travels as an "exception" extra rather than as the throwable, so logcat,
        // which ignores extras, shows only the message, while the remote entry carries the trace.
        androidLogger.logDebug(message, "exception", Log.getStackTraceString(throwable));
        dispatch(LogLevel.DEBUG, message, null, "exception", Log.getStackTraceString(throwable));
    }

    private void logError(@NonNull String message, @Nullable Throwable throwable, @Nullable String... extras) {
        androidLogger.logError(message, throwable, extras);
        dispatch(LogLevel.ERROR, message, throwable, extras);
    }

    private void applyConfig(@NonNull Context context, @Nullable LoggerSettings settings) {
        lock.writeLock().lock();
        try {
            // Null settings switch off the remote path by dropping the current ConfigurableLogger.
            if (settings == null) {
                listener = null;
                return;
            }

            // When a ConfigurableLogger already exists, its own builder is the starting point;
            // otherwise a blank builder is used.
            final ConfigurableLogger.LoggerBuilder loggerBuilder = listener == null ?
                    new ConfigurableLogger.LoggerBuilder() : listener.newBuilder();

            listener = loggerBuilder.setBatchSize(settings.batchSize)
                    .setEndpoint(settings.endpoint)
                    .setLevel(settings.logLevel)
                    .setSendInterval(settings.sendIntervalMillis)
                    .setListener(new DeviceInfoProvider(context))
                    .build();
        } finally {
            lock.writeLock().unlock();
        }
    }

    @VisibleForTesting
    static class DeviceInfoProvider implements LogListener {

        @NonNull
        private final Context context;

        @NonNull
        private final Map<String, Object> attributes = new HashMap<>();

        /**
         * Most attributes are read once here and reused for every entry until the next configure.
         */
        private DeviceInfoProvider(@NonNull Context context) {
            this.context = context;
            final DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            final AdvertisingIdInfoRetriever idRetriever = new AdvertisingIdInfoRetriever(context);

            attributes.put("uuid", deviceInfo.getDeviceId().id);
            attributes.put("uuidType", deviceInfo.getDeviceId().type);
            attributes.put("vendor", Build.MANUFACTURER);
            attributes.put("deviceModel", Build.MODEL);
            attributes.put("osVersion", Build.VERSION.RELEASE);
            attributes.put("screenSizeWidth", deviceInfo.getDisplaySize().x);
            attributes.put("screenSizeHeight", deviceInfo.getDisplaySize().y);
            attributes.put("country", deviceInfo.getDeviceLocale().country);
            attributes.put("limitTracking", idRetriever.isLimitAdTrackingEnabled());
            attributes.put("sdkVersion", Belbelix.sdkVersion());
            attributes.put("bundle", context.getPackageName());
            attributes.put("appVersion", DeviceUtils.getAppVersion(context));
        }

        @Override
        public void onLog(@NonNull LogEntry entry) {
            // Connection type is refreshed for each entry because the network can change between
            // logs. The shared attributes map is updated in place, then copied into the entry,
            // replacing any keys of the same name.
            attributes.put("connectionType", DeviceUtils.getNetworkType(context).name());
            entry.putAll(attributes);
        }
    }

    private void dispatch(@NonNull LogLevel level, @NonNull String message,
                          @Nullable Throwable throwable, @Nullable String... extras) {
        lock.readLock().lock();
        try {
            // Holding the read lock keeps configure from swapping the listener in the middle of
            // this call.
            if (listener != null) listener.log(level, message, throwable, extras);
        } finally {
            lock.readLock().unlock();
        }
    }

    private void logDebugLevel(@NonNull String message, @Nullable String... extras) {
        androidLogger.logDebug(message, extras);
        dispatch(LogLevel.DEBUG, message, null, extras);
    }

    private void logInfoLevel(@NonNull String message, @Nullable String... extras) {
        androidLogger.logInfo(message, extras);
        dispatch(LogLevel.INFO, message, null, extras);
    }

    private void logVerboseLevel(@NonNull String message, @Nullable String... extras) {
        androidLogger.logVerbose(message, extras);
        dispatch(LogLevel.VERBOSE, message, null, extras);
    }

    private void logPrivateLevel(@NonNull String message, @Nullable String... extras) {
        // There is no AndroidLogger call, so PRIVATE messages never reach logcat.
        dispatch(LogLevel.PRIVATE, message, null, extras);
    }

    private void logWarnLevel(@NonNull String message, @Nullable String... extras) {
        androidLogger.logWarn(message, extras);
        dispatch(LogLevel.WARN, message, null, extras);
    }

    private boolean isDebugLevel() {
        // Only an exact DEBUG level counts, so a VERBOSE level reports false.
        return androidLogger.getLevel() == LogLevel.DEBUG;
    }

    private void applyDebugFlag(boolean enabled) {
        // Turning debug mode off sets ERROR rather than restoring whatever level was set before.
        androidLogger.setLevel(enabled ? LogLevel.DEBUG : LogLevel.ERROR);
    }

    @Keep
    public static void debug(@NonNull String message, @NonNull Throwable throwable) {
        getInstance().logException(message, throwable);
    }

    @Keep
    public static void debug(@NonNull String message, @Nullable String... extras) {
        getInstance().logDebugLevel(message, extras);
    }

    @Keep
    public static void info(@NonNull String message, @Nullable String... extras) {
        getInstance().logInfoLevel(message, extras);
    }

    @Keep
    public static void verbose(@NonNull String message, @Nullable String... extras) {
        getInstance().logVerboseLevel(message, extras);
    }

    public static void logPrivate(@NonNull String message, @Nullable String... extras) {
        getInstance().logPrivateLevel(message, extras);
    }

    @Keep
    public static void warn(@NonNull String message, @Nullable String... extras) {
        getInstance().logWarnLevel(message, extras);
    }

    @Keep
    public static void error(@NonNull String message, @Nullable Throwable throwable, @Nullable String... extras) {
        getInstance().logError(message, throwable, extras);
    }

    @Keep
    public static void error(@NonNull String message, @Nullable String... extras) {
        getInstance().logError(message, null, extras);
    }

    @Keep
    public static boolean isDebugMode() {
        return getInstance().isDebugLevel();
    }

    @Keep
    public static void setDebugMode(boolean enabled) {
        getInstance().applyDebugFlag(enabled);
    }

}
