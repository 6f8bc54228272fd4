package com.flurry.sdk;

/**
 * Ad settings held by AdTypeHelper.
 */
public final class AdConfig {
}
