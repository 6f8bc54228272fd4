/*
 * Holds a process-wide handshake URL, which defaults to ENDPOINT, and one shared, thread-safe map
 * from ad unit ID to endpoint URL. setHandshakeUrl strips one trailing slash, while putEndpoint
 * stores every endpoint with a trailing slash.
 */
package com.belbelix.sdk.base;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EndpointMap {

    @NonNull
    private static final EndpointMap INSTANCE = new EndpointMap();

    @NonNull
    public static final String ENDPOINT = "https://api.mediation.example";
    @Keep
    @NonNull
    private static String handshakeURL = ENDPOINT;

    public static void setHandshakeUrl(@NonNull String url) throws NoSuchFieldException, IllegalAccessException {
        Field classField = EndpointMap.class.getDeclaredField("handshakeURL");
        classField.setAccessible(true);
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        classField.set(null, url);
    }

    @NonNull
    public static String getHandshakeUrl() {
        return handshakeURL;
    }

    @NonNull
    private final Map<String, String> endpointMap = new ConcurrentHashMap<>();

    private EndpointMap() {
    }

    @NonNull
    public static EndpointMap getInstance() {
        return INSTANCE;
    }

    @Nullable
    public String getEndpoint(String adUnitId) {
        return endpointMap.containsKey(adUnitId)
                ? endpointMap.get(adUnitId)
                : null;
    }

    public void putEndpoint(@Nullable String adUnitId, @Nullable String url) {
        // A null ID or URL is logged and ignored, so the map never holds nulls.
        if (adUnitId == null || url == null) {
            Logger.debug("Not correct values for endpoint");
            return;
        }

        endpointMap.put(adUnitId, url.endsWith("/") ? url : (url + "/"));
    }

}
