/*
 * A parcelable request that, when executed, builds a latency-aware payload and sends it as an
 * impression through ImpressionRequest. The payload is produced by buildLatencyPayload, which
 * delegates to the overridable createRequestData hook, so a subclass can change the payload in one
 * place. A null payload makes execute return without sending anything. This class parcels no state
 * of its own: writeToParcel and the Parcel constructor both defer to the superclass, and CREATOR
 * rebuilds instances through that constructor.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.Set;

public class ImpressionApiRequest extends LatencyAwareRequest<ImpressionApiRequest, ImpressionApiRequest.ImpressionRequestData> implements Parcelable {

    public ImpressionApiRequest() { }

    /**
     * Used only by CREATOR; the superclass constructor must read fields in the same order that
     * super.writeToParcel writes them.
     */
    private ImpressionApiRequest(@NonNull Parcel source) {
        super(source);
    }

    @NonNull
    ImpressionApiRequest self() {
        return this;
    }

    @NonNull
    @Override
    ImpressionApiRequest getSelf() {
        // Overrides the generic base's accessor, returning this as ImpressionApiRequest, the first
        // type argument, by way of self.
        return self();
    }

    /**
     * Hook that builds the concrete payload type.
     */
    @Nullable
    protected ImpressionRequestData createRequestData(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId,
            @Nullable Latency lastLatency) {
        // The return is nullable, so an override may return null, and execute then skips the
        // impression entirely.
        return new ImpressionRequestData(adUnitId, availableAdapters, adType, mediationToken,
                adNetworkId, lastLatency);
    }

    @Nullable
    @Override
    protected ImpressionRequestData buildLatencyPayload(
            @NonNull String adUnitId,
            @NonNull Set<String> availableAdapters,
            @NonNull AdType adType,
            @NonNull String mediationToken,
            @NonNull String adNetworkId,
            @Nullable Latency lastLatency) {
        // Delegates unchanged; change the payload by overriding createRequestData rather than this
        // method.
        return createRequestData(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, lastLatency);
    }

    @Override
    public void execute(@NonNull Context applicationContext, @NonNull HttpClient httpClient) throws IOException {
        // A null payload ends the call quietly, with no exception, so nothing reaches the caller
        // as a failure.
        final ImpressionRequestData payload = buildPayload();
        if (payload == null) {
            return;
        }

        // Fields are copied one to one from the payload; latency may be null because lastLatency
        // is nullable.
        ImpressionRequest impressionRequest = new ImpressionRequest(
                payload.adUnitId,
                payload.availableAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.latency,
                httpClient);
        impressionRequest.executeImpression(applicationContext);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Only superclass state is written; a field added here must be written here and read back
        // in the same order in the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    /**
     * Adds nothing to LatencyAwarePayload; it gives the request's second type argument a payload
     * type of its own.
     */
    static class ImpressionRequestData extends LatencyAwarePayload {

        ImpressionRequestData(@NonNull String adUnitId, @NonNull Set<String> availableAdapters,
                              @NonNull AdType adType, @NonNull String mediationToken,
                              @NonNull String adNetworkId, @Nullable Latency lastLatency) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, lastLatency);
        }

    }

    @NonNull
    public static final ImpressionApiRequestCreator CREATOR = new ImpressionApiRequestCreator();

    static class ImpressionApiRequestCreator implements Creator<ImpressionApiRequest> {

        @NonNull
        @Override
        public ImpressionApiRequest createFromParcel(@NonNull Parcel source) {
            return new ImpressionApiRequest(source);
        }

        @Override
        public ImpressionApiRequest[] newArray(int size) {
            // The array comes back filled with nulls, as Parcelable.Creator.newArray expects.
            return new ImpressionApiRequest[size];
        }

    }


}
