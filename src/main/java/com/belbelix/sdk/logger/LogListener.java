/*
 * Callback that receives each log entry passing the logger's level filter.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

interface LogListener {
    void onLog(@NonNull LogEntry event);
}
