/*
 * Supplies TaskLoadable with a fixed list of five jobs, built once in the constructor and returned
 * unchanged by getTasks. Every job gets its dependencies here: the context, plus the config URL
 * and HTTP client, the signals cache, or the handler as each one needs.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A run without a new signal: SignalLoadable's jobs in the same order, less SendTask.
 */
class JobList extends TaskLoadable {

    @NonNull
    private final List<Runnable> tasks;

    JobList(@NonNull Context context, @NonNull String url, @NonNull HttpClient client, @NonNull EncryptorFactory store, @NonNull SignalsStorage cache, @NonNull Handler handler) {
        // Wrapping Arrays.asList in unmodifiableList fixes both the size and the entries, so
        // getTasks callers cannot change the job order.
        this.tasks = Collections.unmodifiableList(Arrays.<Runnable>asList(
                new VisitorIdJob(context),
                new ConfigJob(context, url, client),
                new ScheduleJob(context),
                new SignalsJob(context, client, cache),
                new RefreshJob(context, handler)
        ));
    }

    @Override
    @NonNull
    List<Runnable> getTasks() {
        return tasks;
    }
}
