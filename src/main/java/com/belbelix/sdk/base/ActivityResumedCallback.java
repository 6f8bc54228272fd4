/*
 * Single-method callback for reacting when an activity is resumed.
 */
package com.belbelix.sdk.base;

public interface ActivityResumedCallback {
    void onActivityResumed();
}
