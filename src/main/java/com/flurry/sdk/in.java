package com.flurry.sdk;

/**
 * A unit of work the SDK runs when something happens to an ad.
 */
public abstract class in {
    public abstract void a();
}
