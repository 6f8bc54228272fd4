/*
 * Sends an impression report for an ad network to the ad unit's impression endpoint, adds the
 * optional latency to the shared request body, and parses the reply as a BasicResponse. Both
 * execute and executeImpression end in the parent's execute, so callers may use either one.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.BasicResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which provides requests for impression calls.
 *
 */
class ImpressionRequest extends AdNetworkRequest<BasicResponse> {

    /**
     * Takes the storage as an argument so tests can supply their own; the shorter constructor gets
     * it from AdUnitStorage.getInstance.
     */
    @VisibleForTesting
    ImpressionRequest(@NonNull String adUnitId,
                      @NonNull Set<String> availableAdapters,
                      @NonNull AdType adType,
                      @NonNull String adNetworkId,
                      @NonNull String mediationToken,
                      @Nullable Latency latency,
                      @NonNull AdUnitStorage adUnitStorage,
                      @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, adUnitStorage,
                httpClient);
        this.latency = latency;
    }

    /**
     * Null when no latency was measured; the body then has no latency entry.
     */
    @Nullable
    private final Latency latency;

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // May be null when EndpointMap has no endpoint for this ad unit.
        return EndpointUrls.getImpressionUrl(adUnitId);
    }

    ImpressionRequest(@NonNull String adUnitId,
                      @NonNull Set<String> availableAdapters,
                      @NonNull AdType adType,
                      @NonNull String adNetworkId,
                      @NonNull String mediationToken,
                      @Nullable Latency latency,
                      @NonNull HttpClient httpClient) {
        this(adUnitId,
                availableAdapters,
                adType,
                mediationToken,
                adNetworkId,
                latency,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // Given a null value, JSONObject.put removes the key instead of storing null, so the body
        // has no latency entry at all when latency is missing.
        return super.buildBody(context)
                .put("latency", latency == null ? null : latency.asJson());
    }

    @NonNull
    @Override
    protected BasicResponse parseResponse(@NonNull String payload) throws ResponseParsingException {
        return parseImpression(payload);
    }

    /**
     * Parse failures surface as ResponseParsingException; subclasses can override this to change
     * how the impression reply is read.
     */
    @NonNull
    protected BasicResponse parseImpression(@NonNull String payload)
            throws ResponseParsingException {
        return (BasicResponse) new BasicResponse.BasicResponseParser(payload).build();
    }

    @NonNull
    public BasicResponse executeImpression(@NonNull Context context) throws IOException {
        // Calls the parent's execute directly; calling execute here would loop back into this
        // method without end.
        return super.execute(context);
    }

    @NonNull
    @Override
    public BasicResponse execute(@NonNull Context context) throws IOException {
        return executeImpression(context);
    }
}
