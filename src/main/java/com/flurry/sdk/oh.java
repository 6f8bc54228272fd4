package com.flurry.sdk;

/**
 * A part of an ad's state that AdImpl holds but does not use.
 */
public final class oh {
}
