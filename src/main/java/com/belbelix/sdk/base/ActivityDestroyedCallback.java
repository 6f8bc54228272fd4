/*
 * Single-method callback for reacting when an activity is destroyed.
 */
package com.belbelix.sdk.base;

public interface ActivityDestroyedCallback {
    void onActivityDestroyed();
}
