package com.belbelix.sdk.network;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;

/**
 * Base class for requests that are parcelled into an Intent and executed by CallbackService with
 * an application context.
 */
public abstract class Request implements Parcelable {

    public int numFailures;

    /**
     * Executing this request
     *
     * @param applicationContext The application context
     * @param httpClient         The http client to execute the request
     */
    public abstract void execute(@NonNull Context applicationContext, @NonNull HttpClient httpClient) throws IOException;

    /**
     * Post this request to CallbackService to be executed.
     *
     * @param context your context
     */
    public void post(@NonNull Context context) {
        final Intent intentService = CallbackService.buildIntent(context, this);
        // Execution is handed to the service. execute() does not run on the calling thread here.
        context.startService(intentService);
    }

}
