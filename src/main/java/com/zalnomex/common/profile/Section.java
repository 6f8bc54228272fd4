/*
 * Accumulates the call count and total nanoseconds for one named section; both counters are
 * atomic, so several threads may call add, and toString derives the average from them.
 */
package com.zalnomex.common.profile;

import com.zalnomex.common.utils.Utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Section {
    private final String name;
    private AtomicInteger count = new AtomicInteger();
    private AtomicLong totalDuration = new AtomicLong();

    Section(String name) {
        this.name = name;
    }

    void add(long durationInNano) {
        count.incrementAndGet();
        totalDuration.addAndGet(durationInNano);
    }

    long getTotalDurationAsMs() {
        return TimeUnit.NANOSECONDS.toMillis(totalDuration.longValue());
    }

    @Override
    public String toString() {
        // The total is cut to whole milliseconds before averaging, so three calls totalling
        // 2,900,000 ns pass 2 ms as the total and 0 ms as the average.
        return "Section: " + name
                + " calls: " + count
                + " avg: " + Utils.humanReadableTimeInterval((long) ((float) getTotalDurationAsMs() / count.intValue()))
                + " total: " +  Utils.humanReadableTimeInterval(getTotalDurationAsMs())
                + ";";
    }
}
