/*
 * Request for an ad for one ad unit, built on HandshakeRequest. It keeps the banner size,
 * mediation token and request data. buildBody adds to the base body an adPlace placement object,
 * the raw request data and the mediation token, plus a TEST_MODE parameter when the SDK runs in
 * test mode. The endpoint URL comes from the ad unit id, and the reply is parsed into a
 * GetAdResponse that carries the mediation token as its placement id.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.GetAdResponse;
import com.belbelix.sdk.network.parsers.ParsedResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAdCall extends HandshakeRequest {

    @NonNull
    private final BannerSize bannerSize;

    @NonNull
    private final String mediationToken;

    @NonNull
    private final String requestData;

    public GetAdCall(@NonNull final String adUnitId,
                     @NonNull final Set<String> availableAdapters,
                     @NonNull final AdType adType,
                     @NonNull final BannerSize bannerSize,
                     @NonNull final String mediationToken,
                     @NonNull final String requestData,
                     @NonNull final AdUnitStorage storage,
                     @NonNull final HttpClient client) {

        super(adUnitId, availableAdapters, adType, storage, client);

        this.bannerSize = bannerSize;
        this.mediationToken = mediationToken;
        this.requestData = requestData;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull final String response) throws ResponseParsingException {
        return parseGetAdResponse(response);
    }

    @NonNull
    protected GetAdResponse parseGetAdResponse(@NonNull final String response) throws ResponseParsingException {
        // The mediation token doubles as the placement id of the parsed response.
        return new GetAdResponse.GetAdResponseBuilder(response)
                .setPlacementId(mediationToken)
                .build();
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        return EndpointUrls.getAdUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull final Context context) throws JSONException {
        // Starting from the base body keeps the fields shared with other requests, then adds the
        // ad-specific ones.
        final JSONObject jsonObject = super.buildBody(context);
        jsonObject
                .put("adPlace", RequestJson.buildPlacementJson(context, adUnitId, bannerSize, adType))
                .put("requestData", requestData)
                .put("mediationToken", mediationToken);

        if (Belbelix.isTestMode()) {
            // Example: in test mode the body gains "parameters": ["TEST_MODE"]; otherwise no
            // parameters key is added.
            jsonObject.put("parameters", new JSONArray(Collections.singletonList("TEST_MODE")));
        }

        return jsonObject;
    }
}
