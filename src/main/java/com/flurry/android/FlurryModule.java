package com.flurry.android;

/**
 * An add-on module of the Flurry SDK, given to {@link FlurryAgent.Builder#withModule}.
 */
public interface FlurryModule {
}
