/*
 * Formats durations and byte counts as short strings in the US locale, so the decimal separator is
 * always a dot.
 */
package com.zalnomex.common.utils;

import java.util.Locale;

public class Utils {

    /**
     * @param millis interval in milliseconds
     * @return e.g. "250 ms", "1.5 s", "2.0 min"
     */
    public static String humanReadableTimeInterval(long millis) {
        if (millis < 1000) {
            return millis + " ms";
        }
        if (millis < 60 * 1000) {
            return String.format(Locale.US, "%.1f s", millis / 1000f);
        }
        return String.format(Locale.US, "%.1f min", millis / 60000f);
    }

    /**
     * @return e.g. "512 B", "1.5 KB", "3.2 MB"
     */
    public static String humanReadableByteCount(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        // The exponent is the largest power of 1024 not above bytes. For 1536 the log ratio is
        // about 1.06, so the exponent is 1, 1536/1024 gives 1.5, and charAt(0) gives "1.5 KB".
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exponent), "KMGTPE".charAt(exponent - 1));
    }
}
