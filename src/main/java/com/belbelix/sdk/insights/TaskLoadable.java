/*
 * Runs getTasks in order on the loading thread. It checks the volatile cancel flag before each
 * task, so cancelLoad stops the load before the next task starts, not during a running one.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;

import com.belbelix.sdk.network.Loader;

import java.io.IOException;
import java.util.List;

abstract class TaskLoadable implements Loader.Loadable {

    private volatile boolean canceled;

    @NonNull
    abstract List<Runnable> getTasks();

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        for (Runnable task : getTasks()) {
            if (canceled) {
                return;
            }
            task.run();
        }
    }

}
