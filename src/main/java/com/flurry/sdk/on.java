package com.flurry.sdk;

/**
 * A part of an ad's state that co holds but does not use.
 */
public final class on {
}
