package com.flurry.sdk;

/**
 * An ad property handed out by an ad.
 */
public final class oj {
    final AdUnitProperty a;

    public oj(AdUnitProperty property) {
        this.a = property;
    }
}
