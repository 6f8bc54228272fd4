package com.appnext.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.appnext.base.data.model.ActionConfig;
import com.appnext.base.services.OperationService;
import com.appnext.base.utils.AppContextHolder;

/** Arms the next OperationService run of an interval action, one cycle from now. */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();

    public static TaskScheduler getInstance() {
        return instance;
    }

    public void schedule(ActionConfig config) {
        Context context = AppContextHolder.getContext();
        Intent intent = new Intent(context, OperationService.class);
        intent.putExtra("config_data_obj", config.getData());
        // one alarm per action key: arming it again replaces the pending run
        PendingIntent operation = PendingIntent.getService(context, config.getKey().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + config.getCycle() * 1000L, operation);
    }
}
