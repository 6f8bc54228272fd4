package com.flurry.sdk;

/**
 * One property of an ad unit, found by its name.
 */
public final class AdUnitProperty {
    public final String a;

    public AdUnitProperty(String name) {
        this.a = name;
    }
}
