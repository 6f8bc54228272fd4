/*
 * Sends a request to a stored callback URL and treats a status of 400 or more as failure, ignoring
 * the response body. It is Parcelable, and only the URL is written and read back, so the request
 * can be rebuilt elsewhere and executed later.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;

public class CallbackReportRequest extends Request implements Parcelable {

    @Nullable
    private String url;

    public CallbackReportRequest() {
    }

    private CallbackReportRequest(@NonNull Parcel parcel) {
        url = ParcelUtils.readNullableString(parcel);
    }

    /**
     * Returns this so the URL can be set in a chained call.
     */
    public CallbackReportRequest withUrl(@NonNull String url) {
        this.url = url;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void execute(@NonNull Context context, @NonNull HttpClient httpClient)
            throws IOException {
        // A null or empty URL only logs a warning and returns normally, so callers get no
        // exception and no request is made.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("CallbackReportRequest | [url] is empty");
        } else {

            HttpResponse response = httpClient.execute(new HttpRequest.Builder().setUrl(url).build());
            final int status = response.getStatusCode();

            if (status >= 400) {
                throw new IOException("Server response status is: " + status);
            }

        }
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writes the single field that the private Parcel constructor reads back.
        ParcelUtils.writeNullableString(dest, url);
    }

    /**
     * Parcelable requires this field to rebuild instances through the private Parcel constructor.
     */
    @NonNull
    public static final Creator CREATOR = new Creator();

    static class Creator implements Parcelable.Creator<CallbackReportRequest> {

        @Override
        public CallbackReportRequest createFromParcel(@NonNull Parcel in) {
            return new CallbackReportRequest(in);
        }

        @Override
        public CallbackReportRequest[] newArray(int size) {
            return new CallbackReportRequest[size];
        }
    }

}
