package com.flurry.sdk;

/**
 * One property of an ad unit, found by its name.
 */
public final class AdUnitProperty {
    public final String name;

    public AdUnitProperty(String name) {
        this.name = name;
    }
}
