/*
 * Handshake request for an ad unit. Its handshake step throws ServerException while storage
 * reports do-not-disturb. It sends the device id in the URL and the ad type in the body. On a
 * response, it registers the ad unit's endpoint in the shared EndpointMap, configures the remote
 * logger, and stores any returned settings in AdUnitStorage. DynamicLayoutTemplateLoadable relies
 * on this last step to find its template URL.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.EndpointMap;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceInfo;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.ConfigResponse;
import com.belbelix.sdk.network.parsers.ParsedResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HandshakeCall extends BaseAdRequest {

    public HandshakeCall(@NonNull final String adUnitId,
                         @NonNull final Set clientAdapters,
                         @NonNull final AdType adType,
                         @NonNull final AdUnitStorage storage,
                         @NonNull final HttpClient client) {

        super(adUnitId, clientAdapters, adType, storage, client);
    }

    @NonNull
    @Override
    protected ParsedResponse parseResponse(@NonNull final String response) throws ResponseParsingException {
        return parseHandshake(response);
    }

    @Override
    protected void handshake(@NonNull final Context context) throws IOException {
        if (storage.isDoNotDisturb()) {
            // The message names the ad unit so the blocked call can be traced in logs.
            throw new ServerException("DoNotDisturb for <" + adUnitId + ">");
        }
    }

    @Override
    protected void onResponse(@NonNull final Context context,
                              @NonNull final ParsedResponse response) {

        handleHandshake(context, (ConfigResponse) response);
    }

    protected void handleHandshake(@NonNull Context context, @NonNull ConfigResponse response) {
        EndpointMap.getInstance().putEndpoint(adUnitId, response.getEndpoint());
        // The application context is passed so the logger keeps no shorter-lived context.
        Logger.configure(context.getApplicationContext(), response.getRemoteLogger());
        // With no settings in the reply, the stored settings are left as they were.
        if (response.settings != null) {
            storage.set(response.settings);
        }
    }

    @NonNull
    protected ConfigResponse parseHandshake(@NonNull String response) throws ResponseParsingException {
        return (ConfigResponse) new ConfigResponse.ConfigParser(response)
                .build();
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // The device id goes into the handshake URL, alongside the ad unit id.
        final String id = DeviceInfo.getInstance(context).getDeviceId().id;
        return EndpointUrls.getHandshakeUrl(adUnitId, id);
    }

    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // Unlike GetAdCall, adPlace here carries only the ad unit id and ad type, with no banner
        // size.
        return super.buildBody(context)
                .put("adPlace", RequestJson.buildAdTypeJson(adUnitId, adType));
    }
}
