/*
 * Adapts a MediationCall to the Loader.Loadable contract. load runs the call on a worker thread
 * and stores its MediationResponse, which callers read afterwards through getResponse.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;

/**
 * Class handle the mediation call request.
 *
 */
public class MediationLoader implements Loader.Loadable {

    @NonNull
    private final Context context;
    @NonNull
    private final MediationCall request;
    /**
     * Volatile so a response written on the worker thread is seen by other threads; it stays null
     * until load succeeds.
     */
    @Nullable
    private volatile MediationResponse response;
    private volatile boolean canceled;

    public MediationLoader(@NonNull Context context, @NonNull MediationCall request) {
        this.context = context;
        this.request = request;
    }

    @Nullable
    public MediationResponse getResponse() {
        return response;
    }

    @Override
    public void cancelLoad() {
        // Only sets the volatile flag that isLoadCanceled reports; a call already running in load
        // carries on.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        response = (MediationResponse) request.execute(context);
    }
}
