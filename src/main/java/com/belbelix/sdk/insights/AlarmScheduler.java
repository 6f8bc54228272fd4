/*
 * Wraps the system AlarmManager for a single broadcast alarm. create returns null when no alarm
 * service exists, so callers must check. schedule builds the same PendingIntent each time, with
 * request code 0 and the same target. FLAG_UPDATE_CURRENT together with AlarmManager.set makes
 * each new time replace the earlier one.
 */
package com.belbelix.sdk.insights;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The one insights alarm: it wakes RefreshReceiver, and each schedule replaces the time set
 * before.
 */
class AlarmScheduler {

    @NonNull
    private final Context context;
    @NonNull
    private final AlarmManager alarmManager;

    private AlarmScheduler(@NonNull Context context, @NonNull AlarmManager alarmManager) {
        this.context = context;
        this.alarmManager = alarmManager;
    }

    /**
     * Null when the device gives no alarm service.
     */
    @Nullable
    static AlarmScheduler create(@NonNull Context context) {
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Keeps the application context, so the scheduler holds no activity.
        return alarmManager == null ? null : new AlarmScheduler(context.getApplicationContext(), alarmManager);
    }

    void schedule(long wallClockMillis) {
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0,
                new Intent(context, RefreshReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // RTC counts in wall-clock time and does not wake the device; an alarm that falls due
        // during sleep fires at the next wake-up.
        alarmManager.set(AlarmManager.RTC, wallClockMillis, operation);
    }
}
