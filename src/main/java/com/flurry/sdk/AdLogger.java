package com.flurry.sdk;

/**
 * The ads part's log; writes through Logger.
 */
public final class AdLogger {
    private AdLogger() {
    }

    public static void log(int level, String tag, String message) {
        Logger.log(level, tag, message);
    }
}
