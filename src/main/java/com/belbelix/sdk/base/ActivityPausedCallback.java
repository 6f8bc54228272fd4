/*
 * Single-method callback for reacting when an activity is paused.
 */
package com.belbelix.sdk.base;

public interface ActivityPausedCallback {
    void onActivityPaused();
}
