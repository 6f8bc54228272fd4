package com.mobvista.msdk.base.common.task;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the MobVista SDK's task loader: runs each task on its own worker thread, one at a
 * time, and tells the listener when the task has finished.
 */
public class CommonTaskLoader {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "mvsdk-task");
            t.setDaemon(true);
            return t;
        }
    });

    public CommonTaskLoader(Context context) {
    }

    public void run(final CommonTask task, final CommonTask.onStateChangeListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.runTask();
                } catch (RuntimeException e) {
                    Log.w("CommonTaskLoader", e);
                    return;
                }
                if (listener != null) {
                    listener.onstateChanged(CommonTask.State.FINISH);
                }
            }
        });
    }
}
