package com.flurry.sdk;

import java.util.Map;

/**
 * One asset of a native ad: its name, its value (text or a URL) and its params.
 */
public final class NativeAsset {
    public enum Type {
        STRING, IMAGE, VIDEO
    }

    public String name;
    public String value;
    public Type type;
    public Map<String, Object> params;
}
