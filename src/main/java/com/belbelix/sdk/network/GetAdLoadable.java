/*
 * Runs a GetAdCall on a loader worker thread and keeps its parsed reply as the result. cancelLoad
 * only sets a flag that the loader can read, and exceptions from the call propagate out of load().
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.parsers.GetAdResponse;

import java.io.IOException;

public class GetAdLoadable implements Loader.Loadable {

    @NonNull
    private final Context context;

    @NonNull
    private final GetAdCall call;

    private volatile boolean canceled;

    @Nullable
    private volatile GetAdResponse result;

    public GetAdLoadable(@NonNull final Context context,
                         @NonNull final GetAdCall call) {

        super();

        this.context = context;
        this.call = call;
    }

    @Override
    public void cancelLoad() {
        canceled = true;
    }

    @Nullable
    public GetAdResponse getResult() {
        return this.result;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        // GetAdCall parses replies into a GetAdResponse, which this cast expects.
        this.result = (GetAdResponse) call.execute(context);
    }

}
