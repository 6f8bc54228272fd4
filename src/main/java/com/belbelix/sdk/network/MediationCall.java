/*
 * A handshake request variant that calls the mediation endpoint for one ad unit and parses the
 * reply into a MediationResponse. It extends the handshake JSON body with an "adPlace" placement
 * object built from the banner size and ad type. When the SDK is in test mode it also adds a
 * TEST_MODE parameter. An empty response puts the ad unit storage into a do-not-disturb state.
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
import com.belbelix.sdk.network.parsers.MediationResponse;
import com.belbelix.sdk.network.parsers.ParsedResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediationCall extends HandshakeRequest {

    @NonNull
    private final BannerSize bannerSize;

    public MediationCall(@NonNull String adUnitId, @NonNull Set<String> adapters, @NonNull AdType adType,
                         @NonNull BannerSize bannerSize, @NonNull AdUnitStorage storage, @NonNull HttpClient httpClient) {
        super(adUnitId, adapters, adType,storage, httpClient);
        this.bannerSize = bannerSize;
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull String response) throws ResponseParsingException {
        // Goes through the overridable parseMediationResponse, so a subclass changes parsing there
        // and keeps the narrower MediationResponse type.
        return parseMediationResponse(response);
    }

    @Override
    protected void onEmptyResponse() {
        storage.setDoNotDisturbByEmptyResponse();
    }

    @NonNull
    protected MediationResponse parseMediationResponse(
            @NonNull String response) throws ResponseParsingException {
        return new MediationResponse.MediationResponseBuilder(response).build();
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // The URL depends only on the ad unit id; the context is not used here.
        return EndpointUrls.getMediationUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // The base body is built first, so JSONObject.put replaces any "adPlace" key that the base
        // body already held.
        final JSONObject body = super.buildBody(context)
                .put("adPlace", RequestJson
                        .buildPlacementJson(context, adUnitId, bannerSize, adType));

        if (Belbelix.isTestMode()) {
            // Produces "parameters": ["TEST_MODE"], a JSON array holding a single string.
            body.put("parameters", new JSONArray(Collections.singletonList("TEST_MODE")));
        }

        return body;
    }

}
