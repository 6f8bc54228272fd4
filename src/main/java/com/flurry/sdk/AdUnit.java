package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ad unit as served: its id, its creative, its properties and the tracking attributes
 * published for it.
 */
public class AdUnit {
    public String a;
    public c b;
    public Map<String, Object> j;
    private final List<AdUnitProperty> k = new ArrayList<>();

    public AdUnit(String id, c creative) {
        this.a = id;
        this.b = creative;
    }

    /** The ad's properties. */
    public final List<AdUnitProperty> b() {
        return k;
    }

    /** The creative: its ad type, template, and two numbers AdImpl hands out as d() and e(). */
    public static final class c {
        public String e;
        public d z;
        public long n;
        public int o;

        public c(String adType, String templateJson) {
            this.e = adType;
            this.z = new d(templateJson);
        }
    }

    /** The creative's template: e is its JSON. */
    public static final class d {
        public String e;

        public d(String json) {
            this.e = json;
        }
    }

    @Override
    public String toString() {
        return "AdUnit[id=" + a + "]";
    }
}
