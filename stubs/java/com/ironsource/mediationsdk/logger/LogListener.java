package com.ironsource.mediationsdk.logger;

/**
 * Stand-in for ironSource's log callback (not served).
 */
public interface LogListener {
    void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel);
}
