/*
 * Tracks global running totals of frame sequence count and bytes; each add should be matched by a
 * remove of the same size to keep both balanced.
 */
package com.zalnomex.framesequence.view;

import com.zalnomex.common.utils.Utils;

import java.util.Locale;

public class FrameSequenceMemoryUsage {

    public static long count;
    public static long totalSize;

    public static void add(int bytes) {
        count++;
        totalSize += bytes;
    }

    public static void remove(int bytes) {
        count--;
        totalSize -= bytes;
    }

    public static String getWebPMemoryUsage() {
        // Locale.US keeps the number formatting the same on every device.
        return String.format(Locale.US, "Alocated %d framesequences for %s memory", count, Utils.humanReadableByteCount(totalSize));
    }

}
