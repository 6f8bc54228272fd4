package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ad unit as served: its id, its creative, its properties and the tracking attributes
 * published for it.
 */
public class AdUnit {
    public String id;
    public Creative creative;
    public Map<String, Object> trackingAttributes;
    private final List<AdUnitProperty> properties = new ArrayList<>();

    public AdUnit(String id, Creative creative) {
        this.id = id;
        this.creative = creative;
    }

    /** The ad's properties. */
    public final List<AdUnitProperty> getProperties() {
        return properties;
    }

    /** The creative: its ad type, template, and two numbers AdImpl hands out as d() and e(). */
    public static final class Creative {
        public String adType;
        public Template template;
        public long n;
        public int o;

        public Creative(String adType, String templateJson) {
            this.adType = adType;
            this.template = new Template(templateJson);
        }
    }

    /** The creative's template and its JSON. */
    public static final class Template {
        public String json;

        public Template(String json) {
            this.json = json;
        }
    }

    @Override
    public String toString() {
        return "AdUnit[id=" + id + "]";
    }
}
