package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ParsedResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;
import com.belbelix.sdk.network.parsers.SimpleResponse;

import java.io.IOException;
import java.util.Set;

/**
 * Config request for an ad unit, whose response is parsed as a SimpleResponse.
 */
class ConfigRequest extends AdNetworkRequest {

    /**
     * Second constructor with pre-defined storage object.
     *
     * @param adUnitId       on which the request will be executed.
     * @param adapters       adapters available
     * @param adType         the adType related with the {@code adUnitId}
     * @param mediationToken the mediation token related with the {@code adUnitId}
     * @param adNetworkId    the ad network id related with the {@code adUnitId}
     * @param httpClient     used to execute any request.
     */
    ConfigRequest(@NonNull String adUnitId,
                  @NonNull Set<String> adapters,
                  @NonNull AdType adType,
                  @NonNull String mediationToken,
                  @NonNull String adNetworkId,
                  @NonNull HttpClient httpClient) {
        // Storage comes from AdUnitStorage.getInstance for this ad unit and type, so handshake and
        // DoNotDisturb state follow that unit.
        this(adUnitId, adapters, adType, mediationToken, adNetworkId,
             AdUnitStorage.getInstance(adUnitId, adType), httpClient);
    }

    /**
     * First constructor with optional injection of storage.
     *
     * @param adUnitId       on which the request will be executed.
     * @param adapters       adapters available
     * @param adType         the adType related with the {@code adUnitId}
     * @param mediationToken the mediation token related with the {@code adUnitId}
     * @param adNetworkId    the ad network id related with the {@code adUnitId}
     * @param storage        the custom storage {@link AdUnitStorage} implementation
     *                       this request will use.
     * @param httpClient     used to execute any request.
     */
    ConfigRequest(@NonNull String adUnitId,
                  @NonNull Set adapters,
                  @NonNull AdType adType,
                  @NonNull String mediationToken,
                  @NonNull String adNetworkId,
                  @NonNull AdUnitStorage storage,
                  @NonNull HttpClient httpClient) {
        super(adUnitId, adapters, adType, mediationToken, adNetworkId, storage, httpClient);
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull String responseString)
            throws ResponseParsingException {
        // Delegates to parseConfig, which subclasses can override while execute still yields a
        // SimpleResponse.
        return parseConfig(responseString);
    }

    @NonNull
    protected SimpleResponse parseConfig(@NonNull String responseString)
            throws ResponseParsingException {
        return new SimpleResponse.SimpleResponseParser(responseString).build();
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // A null or empty URL makes execute fail with IOException before the request is sent.
        return EndpointUrls.getClickUrl(adUnitId);
    }

    @NonNull
    public SimpleResponse executeConfig(@NonNull Context context) throws IOException {
        // Must call super.execute: execute below delegates here, so calling execute would recurse.
        return (SimpleResponse) super.execute(context);
    }

    @NonNull
    @Override
    public ParsedResponse execute(@NonNull Context context) throws IOException {
        return executeConfig(context);
    }
}
