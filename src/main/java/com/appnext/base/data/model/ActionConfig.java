package com.appnext.base.data.model;

/**
 * One action of the SDK's config: the operation key, the service it belongs to, its cycle
 * ("interval" with a cycle in seconds, or another type) and whether it repeats. data is the JSON it
 * was parsed from, handed to the next scheduled run.
 */
public class ActionConfig {
    private final String key;
    private final String service;
    private final String cycleType;
    private final long cycle;
    private final boolean repeating;
    private final String data;

    public ActionConfig(String key, String service, String cycleType, long cycle, boolean repeating, String data) {
        this.key = key;
        this.service = service;
        this.cycleType = cycleType;
        this.cycle = cycle;
        this.repeating = repeating;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public String getService() {
        return service;
    }

    public String getCycleType() {
        return cycleType;
    }

    public long getCycle() {
        return cycle;
    }

    public boolean isRepeating() {
        return repeating;
    }

    public String getData() {
        return data;
    }
}
