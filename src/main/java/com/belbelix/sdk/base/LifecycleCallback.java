package com.belbelix.sdk.base;

/**
 * Combines all the activity lifecycle callbacks.
 *
 * @see ActivityPausedCallback
 * @see ActivityResumedCallback
 * @see ActivityDestroyedCallback
 */
public interface LifecycleCallback extends ActivityDestroyedCallback,
        ActivityPausedCallback,
        ActivityResumedCallback {
}
