/*
 * A parcelable request that, when executed, builds a payload and reports a completed video through
 * VideoCompletedRequest. The payload comes from the createPayload override, which delegates to the
 * overridable newReportData hook. That hook's parameters are named selectedAdapter and placement,
 * yet they receive mediationToken and adNetworkId, and VideoReportRequestData stores them under
 * those original names. A null payload makes execute return without sending anything. No state of
 * its own is parceled; parceling is left to BaseApiRequest.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.Set;

public class VideoReportApiRequest extends BaseApiRequest implements Parcelable {

    public VideoReportApiRequest() {
    }

    /**
     * Used only by CREATOR; the superclass constructor must read fields in the same order that
     * super.writeToParcel writes them.
     */
    private VideoReportApiRequest(@NonNull Parcel source) {
        super(source);
    }

    @NonNull
    VideoReportApiRequest self() {
        return this;
    }

    @NonNull
    @Override
    BaseApiRequest getSelf() {
        // Returns this through self, typed as BaseApiRequest to match the base signature.
        return self();
    }

    /**
     * The return is nullable, so an override returning null suppresses the report in execute.
     */
    @Nullable
    protected VideoReportRequestData newReportData(@NonNull String adUnitId,
                                                   @NonNull Set<String> adapterNames,
                                                   @NonNull AdType adType,
                                                   @NonNull String selectedAdapter,
                                                   @NonNull String placement) {
        return new VideoReportRequestData(adUnitId, adapterNames, adType,
                selectedAdapter, placement);
    }

    @Nullable
    @Override
    protected VideoReportRequestData createPayload(@NonNull String adUnitId, @NonNull Set availableAdapters,
                                                   @NonNull AdType adType, @NonNull String mediationToken,
                                                   @NonNull String adNetworkId) {
        // The arguments are positional: createPayload("unit", s, t, "tok", "net") gives
        // selectedAdapter "tok" and placement "net", which end up as mediationToken "tok" and
        // adNetworkId "net".
        return newReportData(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    @Override
    public void execute(@NonNull Context applicationContext, @NonNull HttpClient httpClient) throws IOException {
        // The cast assumes buildPayload returns the object created by createPayload; a payload of
        // any other Payload type would throw ClassCastException.
        final VideoReportRequestData videoPayload = (VideoReportRequestData) buildPayload();
        // A null payload ends the call quietly, with no exception and no report sent.
        if (videoPayload == null) {
            return;
        }

        VideoCompletedRequest videoCompletedRequest = new VideoCompletedRequest(
                videoPayload.adUnitId,
                videoPayload.availableAdapters,
                videoPayload.adType,
                videoPayload.mediationToken,
                videoPayload.adNetworkId,
                httpClient);
        videoCompletedRequest.executeVideoCompleted(applicationContext);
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
     * Adds no fields to Payload; it gives this request a payload type of its own.
     */
    static class VideoReportRequestData extends Payload {

        VideoReportRequestData(@NonNull String adUnitId,
                               @NonNull Set<String> availableAdapters,
                               @NonNull AdType adType,
                               @NonNull String mediationToken,
                               @NonNull String adNetworkId) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
        }

    }

    @NonNull
    public static final VideoReportApiRequestCreator CREATOR = new VideoReportApiRequestCreator();

    static class VideoReportApiRequestCreator implements Creator<VideoReportApiRequest> {

        @NonNull
        @Override
        public VideoReportApiRequest createFromParcel(@NonNull Parcel source) {
            return new VideoReportApiRequest(source);
        }

        @Override
        public VideoReportApiRequest[] newArray(int size) {
            // The array comes back filled with nulls, as Parcelable.Creator.newArray expects.
            return new VideoReportApiRequest[size];
        }

    }
}
