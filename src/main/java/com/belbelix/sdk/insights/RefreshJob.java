package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

/**
 * Last job of a run: sets the alarm again on the handler's thread, from the configuration as the
 * rotation and upload left it.
 */
class RefreshJob implements Runnable {

    @NonNull
    private final Context context;
    @NonNull
    private final Handler handler;

    RefreshJob(@NonNull Context context, @NonNull Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.post(new ScheduleJob(context));
    }
}
