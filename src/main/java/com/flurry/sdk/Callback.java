package com.flurry.sdk;

/**
 * Told when the app's post flow is over.
 */
public interface Callback {
	void complete();
}
