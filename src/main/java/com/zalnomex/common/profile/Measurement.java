package com.zalnomex.common.profile;

/**
 * One timing started by Profiler.start; end() records it.
 */
public interface Measurement {
    void end();
}
