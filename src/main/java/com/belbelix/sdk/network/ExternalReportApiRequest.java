/*
 * Holds an adapter status and an optional latency for an ad network, and can be written to and
 * read back from a Parcel. When executed, it copies its fields into a ReportClientAdRequest that
 * sends the report. The setters return the same instance, so calls can be chained before execute.
 * The status is required: buildLatencyPayload returns null without it, and execute sends nothing
 * when buildPayload yields null.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;
import java.util.Set;

/**
 * Class which represent an external ad network report request.
 *
 */
public class ExternalReportApiRequest extends LatencyAwareRequest<ExternalReportApiRequest, ExternalReportApiRequest.ExternalReportPayload>
        implements Parcelable {

    /**
     * {@link Parcelable.Creator} instance.
     */
    @NonNull
    public static final ExternalReportApiRequestCreator CREATOR = new ExternalReportApiRequestCreator();

    /**
     * Public and mutable; buildLatencyPayload reads it when a payload is built.
     */
    @Nullable
    public AdapterStatus adapterStatus;

    public ExternalReportApiRequest() {
    }

    @NonNull
    ExternalReportApiRequest self() {
        return this;
    }

    @Override // Parcelable
    public int describeContents() {
        return 0;
    }

    @NonNull
    @Override
    ExternalReportApiRequest getSelf() {
        return self();
    }

    @Override // Parcelable
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The parent's fields are written first and adapterStatus last, the same order the Parcel
        // constructor reads them in; changing only one side corrupts the restored object.
        super.writeToParcel(dest, flags);
        // The enum is stored by its name, or as null when unset, and is restored through
        // AdapterStatus.parse.
        ParcelUtils.writeNullableString(dest, adapterStatus == null ? null : adapterStatus.name());
    }

    private ExternalReportApiRequest(@NonNull Parcel in) {
        super(in);
        this.adapterStatus = AdapterStatus.parse(ParcelUtils.readNullableString(in));
    }

    /**
     * Copies the payload snapshot into a new ReportClientAdRequest, whose storage comes from
     * AdUnitStorage.getInstance for the ad unit and type. The report's response is discarded, and
     * an IOException from sending reaches the caller.
     */
    @Override
    public void execute(@NonNull Context context, @NonNull HttpClient httpClient) throws IOException {
        ExternalReportPayload payload = buildPayload();
        if (payload == null) {
            return;
        }
        // noinspection ConstantConditions
        new ReportClientAdRequest(payload.adUnitId,
                payload.availableAdapters,
                payload.adType,
                payload.mediationToken,
                payload.adNetworkId,
                payload.adapterStatus,
                payload.latency,
                httpClient).executeReport(context);
    }

    /**
     * Set the adapter status as occur from external source.
     *
     * @param adapterStatus The status of the external intent.
     * @return This {@link ExternalReportApiRequest} instance.
     */
    @NonNull
    public ExternalReportApiRequest setAdapterStatus(@Nullable AdapterStatus adapterStatus) {
        this.adapterStatus = adapterStatus;
        return self();
    }

    @Nullable
    @Override
    protected ExternalReportPayload buildLatencyPayload(@NonNull String adUnitId,
                                                        @NonNull Set<String> availableAdapters,
                                                        @NonNull AdType adType,
                                                        @NonNull String mediationToken,
                                                        @NonNull String adNetworkId,
                                                        @Nullable Latency latency) {
        // With no status there is nothing to report, so it logs a warning and returns null rather
        // than building a payload without the required adapterStatus.
        if (adapterStatus == null) {
            Logger.warn("ExternalReportApiRequest | [status] is empty");
            return null;
        }
        return new ExternalReportPayload(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                latency,
                adapterStatus);
    }

    /**
     * Immutable snapshot of the request's fields taken when the payload is built, so setter calls
     * after that do not change it.
     */
    static class ExternalReportPayload extends LatencyAwarePayload {

        @NonNull
        final AdapterStatus adapterStatus;

        ExternalReportPayload(@NonNull String adUnitId,
                              @NonNull Set<String> availableAdapters,
                              @NonNull AdType adType,
                              @NonNull String mediationToken,
                              @NonNull String adNetworkId,
                              @Nullable Latency latency,
                              @NonNull AdapterStatus adapterStatus) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
            this.adapterStatus = adapterStatus;
        }
    }

    /**
     * Rebuilds requests through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    static class ExternalReportApiRequestCreator implements Parcelable.Creator<ExternalReportApiRequest> {

        @Override
        public ExternalReportApiRequest createFromParcel(@NonNull Parcel source) {
            return new ExternalReportApiRequest(source);
        }

        @Override
        public ExternalReportApiRequest[] newArray(int size) {
            return new ExternalReportApiRequest[size];
        }
    }
}
