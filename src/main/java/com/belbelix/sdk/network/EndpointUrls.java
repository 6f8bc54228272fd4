/*
 * Builds request URLs by adding a fixed path name for each call type to the ad unit's endpoint
 * from EndpointMap. Every getter except the handshake one returns null when that ad unit has no
 * endpoint.
 */
package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.base.EndpointMap;

/**
 * Collection of methods for getting the endpoint urls.
 *
 */
public class EndpointUrls {

    @Nullable
    public static String getMediationUrl(String adUnitId) {
        return buildUrl(adUnitId, "mediation");
    }

    @NonNull
    public static String getHandshakeUrl(String adUnitId, String deviceId) {
        // Does not use buildUrl, so it never returns null; its base comes from
        // EndpointMap.getHandshakeUrl rather than from the ad unit's endpoint.
        return EndpointMap.getHandshakeUrl() + "/v4/handshake?" +
                "adPlaceId=" + adUnitId +
                "&deviceId=" + deviceId;
    }

    @Nullable
    public static String getAdUrl(String adUnitId) {
        return buildUrl(adUnitId, "getAd");
    }

    @Nullable
    private static String buildUrl(@NonNull String adUnitId, @NonNull String path) {
        String baseUrl = EndpointMap.getInstance().getEndpoint(adUnitId);
        // A null or empty base gives null; otherwise the path is appended with no separator, so a
        // base "B/" gives "B/click".
        return TextUtils.isEmpty(baseUrl) ? null : (baseUrl + path);
    }

    @Nullable
    public static String getImpressionUrl(String adUnitId) {
        return buildUrl(adUnitId, "impression");
    }

    @Nullable
    public static String getClickUrl(String adUnitId) {
        return buildUrl(adUnitId, "click");
    }

    @Nullable
    public static String getReportClientAdUrl(String adUnitId) {
        return buildUrl(adUnitId, "reportClientAd");
    }

    @Nullable
    public static String getVideoCompletedUrl(String adUnitId) {
        return buildUrl(adUnitId, "videoCompleted");
    }
}
