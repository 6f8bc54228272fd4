package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ParsedResponse;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to an Belbelix ad endpoint that also sends the ad network id
 * and the mediation token of the ad unit.
 *
 * @param <Response> the specific response type of inheritor.
 */
abstract class AdNetworkRequest<Response extends ParsedResponse> extends HandshakeRequest<Response> {

    /**
     * Both values are used only as fields of the request body.
     */
    @NonNull
    private final String adNetworkId;
    @NonNull
    private final String mediationToken;

    /**
     * @param adUnitId       on which the request will be executed.
     * @param clientAdapters adapters available
     * @param adType         the adType related with the {@code adUnitId}
     * @param mediationToken the mediation token related with the {@code adUnitId}
     * @param adNetworkId    the ad network id related with the {@code adUnitId}
     * @param storage        the storage used.
     * @param httpClient     used to execute any request.
     */
    AdNetworkRequest(@NonNull String adUnitId,
                     @NonNull Set<String> clientAdapters,
                     @NonNull AdType adType,
                     @NonNull String mediationToken,
                     @NonNull String adNetworkId,
                     @NonNull AdUnitStorage storage,
                     @NonNull HttpClient httpClient) {
        super(adUnitId, clientAdapters, adType, storage, httpClient);
        this.adNetworkId = adNetworkId;
        this.mediationToken = mediationToken;
    }

    @CallSuper
    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // The parent body is built first, and these three keys are added to it, replacing any keys
        // with the same names. adPlace carries the ad unit id and the ad type.
        return super.buildBody(context)
                // merge with rest of the json.
                .put("adPlace", RequestJson.buildAdTypeJson(adUnitId, adType))
                .put("adNetworkId", adNetworkId)
                .put("mediationToken", mediationToken);
    }

}
