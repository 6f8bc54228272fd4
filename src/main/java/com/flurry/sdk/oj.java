package com.flurry.sdk;

/**
 * An ad property handed out by an ad.
 */
public final class oj {
    final em a;

    public oj(em property) {
        this.a = property;
    }
}
