/*
 * Fixes the ordered jobs that one signal's load runs: visitor id, config fetch, SendTask writing
 * this signal, scheduling, signals upload and refresh. TaskLoadable runs them in list order, so
 * SendTask runs after ConfigJob within the same load.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.HttpClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class SignalLoadable extends TaskLoadable {

    @NonNull
    private final List<Runnable> tasks;

    SignalLoadable(@NonNull Context context, @NonNull Signal signal, @NonNull String url, @NonNull HttpClient client, @NonNull EncryptorFactory store, @NonNull SignalsStorage cache, @NonNull Handler handler) {
        // The list is unmodifiable, so the job order cannot change after construction.
        this.tasks = Collections.unmodifiableList(Arrays.<Runnable>asList(
                new VisitorIdJob(context),
                new ConfigJob(context, url, client),
                new SendTask(context, store, cache, signal),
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
