/*
 * Times named code sections and logs their totals. start looks up or creates the Section for a
 * name and reads the nanosecond clock, and calling end on the returned measurement adds the
 * elapsed time to that Section. dump logs every Section with the longest total first. While
 * disabled, start hands out a measurement that records nothing and dump logs nothing.
 */
package com.zalnomex.common.profile;

import com.zalnomex.common.utils.Logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profiler {
    private boolean enabled = true;

    private Map<String, Section> sections = new ConcurrentHashMap<>();

    private Section getOrInsert(String name) {
        // The lock makes the lookup and the put one step, so two threads starting the same new
        // name share one Section rather than one replacing the other's.
        synchronized (this) {
            Section section = sections.get(name);
            if (section == null) {
                section = new Section(name);
                sections.put(name, section);
            }
            return section;
        }
    }

    public void clear() {
        sections.clear();
    }

    public Profiler disable() {
        this.enabled = false;
        return this;
    }

    public void dump(String tag) {
        if (!enabled) {
            return;
        }
        List<Section> values = new ArrayList<>(sections.values());
        Collections.sort(values, (item1, item2) -> (int) (item2.getTotalDurationAsMs() - item1.getTotalDurationAsMs()));
        for (Section s : values) {
            Logging.d(tag, s);
        }
    }

    public Profiler enable() {
        this.enabled = true;
        return this;
    }

    public Measurement start(String name) {
        if (!enabled) {
            return new DisabledMeasurement();
        }
        final Section section = getOrInsert(name);
        final long startMeasurementTime = System.nanoTime();
        return () -> {
            final long endMeasurementTime = System.nanoTime();
            section.add(endMeasurementTime - startMeasurementTime);
        };
    }

    private static class DisabledMeasurement implements Measurement {
        @Override
        public void end() {
            // nothing to do here, we are disabled
        }
    }
}
