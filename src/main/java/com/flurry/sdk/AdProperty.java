package com.flurry.sdk;

/**
 * An ad property handed out by an ad.
 */
public final class AdProperty {
    final AdUnitProperty property;

    public AdProperty(AdUnitProperty property) {
        this.property = property;
    }
}
