/*
 * Reports an ad network's adapter status, with an optional latency, to the ad unit's
 * reportClientAd endpoint and parses the reply as a GenericResponse. The body is the parent's body
 * plus these two fields. Both execute and executeReport end in the parent's execute, and
 * ExternalReportApiRequest builds one of these and sends it through executeReport.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.parsers.GenericResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which provides request for report client ad
 *
 */
class ReportClientAdRequest extends AdNetworkRequest<GenericResponse> {

    /**
     * Required; its enum name is sent as the adapterStatus value in the body.
     */
    @NonNull
    private final AdapterStatus adapterStatus;

    /**
     * Optional; when it is null, the latency key is left out of the body.
     */
    @Nullable
    private final Latency latency;

    ReportClientAdRequest(@NonNull String adUnitId,
                          @NonNull Set<String> availableAdapters,
                          @NonNull AdType adType,
                          @NonNull String adNetworkId,
                          @NonNull String mediationToken,
                          @NonNull AdapterStatus adapterStatus,
                          @Nullable Latency latency,
                          @NonNull HttpClient httpClient) {
        // Gets storage from AdUnitStorage.getInstance for this ad unit and ad type, then passes
        // everything to the full constructor.
        this(adUnitId,
                availableAdapters,
                adType,
                adNetworkId,
                mediationToken,
                adapterStatus,
                latency,
                AdUnitStorage.getInstance(adUnitId, adType),
                httpClient);
    }

    ReportClientAdRequest(@NonNull String adUnitId,
                          @NonNull Set<String> availableAdapters,
                          @NonNull AdType adType,
                          @NonNull String adNetworkId,
                          @NonNull String mediationToken,
                          @NonNull AdapterStatus adapterStatus,
                          @Nullable Latency latency,
                          @NonNull AdUnitStorage adUnitStorage,
                          @NonNull HttpClient httpClient) {
        super(adUnitId,
                availableAdapters,
                adType,
                adNetworkId,
                mediationToken,
                adUnitStorage,
                httpClient);
        this.adapterStatus = adapterStatus;
        this.latency = latency;
    }

    @NonNull
    @Override
    protected GenericResponse parseResponse(@NonNull String payload) throws ResponseParsingException {
        return parseReport(payload);
    }

    @Nullable
    @Override
    protected String getEndpoint(@NonNull Context context) {
        // Null when EndpointMap has no endpoint for this ad unit.
        return EndpointUrls.getReportClientAdUrl(adUnitId);
    }

    @NonNull
    @Override
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // JSONObject.put drops a key whose value is null, so a missing latency leaves no latency
        // entry rather than a JSON null; name() sends the constant's declared name, unaffected by
        // any toString override.
        return super.buildBody(context)
                .put("adapterStatus", adapterStatus.name())
                .put("latency", latency == null ? null : latency.asJson());
    }

    @NonNull
    protected GenericResponse parseReport(@NonNull String payload) throws ResponseParsingException {
        // Parse errors surface as ResponseParsingException; subclasses can override this to read
        // the reply differently.
        return new GenericResponse.GenericResponseParser(payload).build();
    }

    @NonNull
    public GenericResponse executeReport(@NonNull Context context) throws IOException {
        // Must call the parent's execute; calling execute here would recurse through the override
        // below without end.
        return super.execute(context);
    }

    @NonNull
    @Override
    public GenericResponse execute(@NonNull Context context) throws IOException {
        return executeReport(context);
    }
}
