package com.belbelix.sdk.insights;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Sets the refresh alarm for the next thing the stored configuration has due: its update, data
 * gathering, signals rotation or upload.
 */
class ScheduleJob implements Runnable {

    @NonNull
    private final Context context;

    ScheduleJob(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final long delay = ConfigStorage.load(context).getNextDelay();
        final AlarmScheduler scheduler = AlarmScheduler.create(context);
        if (delay != Long.MAX_VALUE && scheduler != null) {
            scheduler.schedule(System.currentTimeMillis() + delay);
        }
    }
}
