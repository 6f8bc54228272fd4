package com.flurry.sdk;

/**
 * One property of an ad unit, found by its name.
 */
public final class em {
    public final String a;

    public em(String name) {
        this.a = name;
    }
}
