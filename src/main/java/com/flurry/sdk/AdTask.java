package com.flurry.sdk;

/**
 * A unit of work the SDK runs when something happens to an ad.
 */
public abstract class AdTask {
    public abstract void run();
}
