/*
 * Tells the server that a video ad finished by sending the parent's request body to the ad unit's
 * videoCompleted endpoint, and parses the reply as a SimpleResponse. Unlike the impression and
 * report requests, it adds no fields of its own. Both execute and executeVideoCompleted end in the
 * parent's execute.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ResponseParsingException;
import com.belbelix.sdk.network.parsers.SimpleResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Class which provides requests for video completed calls.
 *
 */
class VideoCompletedRequest extends AdNetworkRequest<SimpleResponse> {

    /**
     * Full constructor that takes the storage directly; the shorter one gets it from
     * AdUnitStorage.getInstance for the same ad unit and type.
     */
    VideoCompletedRequest(@NonNull String adUnitId,
                          @NonNull Set availableAdapters,
                          @NonNull AdType adType,
                          @NonNull String mediationToken,
                          @NonNull String adNetworkId,
                          @NonNull AdUnitStorage adUnitStorage,
                          @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, adUnitStorage,
                httpClient);
    }

    VideoCompletedRequest(@NonNull String adUnitId,
                          @NonNull Set<String> availableAdapters,
                          @NonNull AdType adType,
                          @NonNull String mediationToken,
                          @NonNull String adNetworkId,
                          @NonNull HttpClient httpClient) {
        this(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    @NonNull
    @Override
    protected SimpleResponse parseResponse(@NonNull String payload) throws ResponseParsingException {
        return parseVideoCompleted(payload);
    }

    @NonNull
    protected SimpleResponse parseVideoCompleted(@NonNull String payload)
            throws ResponseParsingException {
        // Parse errors surface as ResponseParsingException; overriding this method changes how the
        // completion reply is read.
        return new SimpleResponse.SimpleResponseParser(payload).build();
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // Null when EndpointMap has no endpoint for this ad unit.
        return EndpointUrls.getVideoCompletedUrl(adUnitId);
    }

    @NonNull
    public SimpleResponse executeVideoCompleted(@NonNull Context context) throws IOException {
        // Goes straight to the parent's execute, because calling execute would recurse through the
        // override below.
        return super.execute(context);
    }

    @NonNull
    @Override
    public SimpleResponse execute(@NonNull Context context) throws IOException {
        return executeVideoCompleted(context);
    }
}
