/*
 * Base class for ad requests whose JSON body must also carry a handshake entry built from the ad
 * unit's stored handshake key.
 */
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
 * Abstract class which provides requests whose body carries the handshake field.
 *
 */
abstract class HandshakeRequest<T extends ParsedResponse> extends BaseAdRequest<T> {

    HandshakeRequest(@NonNull String adUnitId,
                     @NonNull Set<String> availableAdapters,
                     @NonNull AdType adType,
                     @NonNull AdUnitStorage adUnitStorage,
                     @NonNull HttpClient httpClient) {
        super(adUnitId, availableAdapters, adType, adUnitStorage, httpClient);
    }

    /**
     * CallSuper requires overriding subclasses to call this, so their bodies keep the handshake
     * entry.
     */
    @CallSuper
    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // JSONObject.put replaces an existing value, so if a subclass later puts its own
        // "handshake" key, that value replaces this entry.
        return super.buildBody(context)
                .put("handshake", RequestJson.buildKeyJson(storage.getHandshakeKey()));
    }
}
