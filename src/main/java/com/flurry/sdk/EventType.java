package com.flurry.sdk;

/**
 * The events logged about a post.
 */
public enum EventType {
	kPostCancelled,
	kPostSubmitted,
	kPostTimedOut
}
