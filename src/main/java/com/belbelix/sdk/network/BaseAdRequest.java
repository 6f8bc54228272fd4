package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpBody;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpMethod;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.network.parsers.ParsedResponse;
import com.belbelix.sdk.network.parsers.ResponseParsingException;

import java.io.IOException;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation of request to any Belbelix ad endpoint.
 * Executes {@link HandshakeCall} when no valid handshake is stored
 * (if handshake is already valid proceed directly).
 *
 * @param <T> the specific response type of inheritor.
 */
abstract class BaseAdRequest<T extends ParsedResponse> {

    @NonNull
    protected final String adUnitId;
    @NonNull
    protected final AdType adType;
    @NonNull
    final Set<String> clientAdapters;
    @NonNull
    private final HttpClient httpClient;
    @NonNull
    final AdUnitStorage storage;
    /**
     * Null until getHandshakeCall first needs it.
     */
    @Nullable
    private HandshakeCall handshakeCall;

    /**
     * @param adUnitId          on which the request will be executed.
     * @param clientAdapters    adapters available
     * @param adType            the adType related with the {@code adUnitId}
     * @param storage           the storage used.
     * @param httpClient        used to execute any request.
     */
    BaseAdRequest(@NonNull String adUnitId,
                  @NonNull Set<String> clientAdapters,
                  @NonNull AdType adType,
                  @NonNull AdUnitStorage storage,
                  @NonNull HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.adType = adType;
        this.clientAdapters = clientAdapters;
        this.httpClient = httpClient;
        this.storage = storage;
    }

    /**
     * Parses the response body produced by the network call.
     *
     * @param response the string response retrieved.
     * @return a {@link ParsedResponse} or any child based on the {@link ParsedResponse}.
     * @throws ResponseParsingException in case parsing failed.
     */
    @NonNull
    protected abstract T parseResponse(@NonNull String response) throws ResponseParsingException;

    /**
     * Executed once the {@link com.belbelix.sdk.network.parsers.ParsedResponse.ResponseStatus#EMPTY}
     * is received.
     */
    protected void onEmptyResponse() {
        // optional override
    }

    /**
     * Handles the handshake data in given {@code adUnit}.
     *
     * @param context  the context to execute with
     * @throws IOException in case it fails to obtain a valid handshake.
     */
    protected void handshake(@NonNull Context context) throws IOException {
        // The handshake call runs only when the stored handshake is missing or expired. Storage is
        // checked again afterwards, because the call can finish without leaving a valid handshake.
        if (!storage.hasValidHandshake()) {
            getHandshakeCall().execute(context);

            if (!storage.hasValidHandshake()) {
                throw new ServerException("Handshake is empty or expired" + " <" + adUnitId + ">");
            }
        }

        // This is checked even when the handshake was already valid. A unit put in DoNotDisturb by
        // an earlier error response fails here before any ad request is sent.
        if (storage.isDoNotDisturb()) {
            throw new ServerException("DoNotDisturb for" + " <" + adUnitId + ">");
        }
    }

    /**
     * Fired when request execution is finished successfully.
     *
     * @param context        the context to execute with
     * @param parsedResponse the retrieved parsedResponse
     */
    protected void onResponse(@NonNull Context context, @NonNull T parsedResponse) {
        // optional override
    }

    /**
     * @return the {@link HandshakeCall} implementation this request will use.
     */
    @NonNull
    HandshakeCall getHandshakeCall() {
        // Created on first use, then reused for later handshakes of this request with the same
        // storage and client.
        if (handshakeCall == null) {
            handshakeCall = new HandshakeCall(adUnitId, clientAdapters, adType, storage, httpClient);
        }
        return handshakeCall;
    }

    /**
     * Fetches the endpoint this request will use.
     *
     * @param context the context to execute with
     * @return the {@link String} endpoint or null
     */
    @Nullable
    @VisibleForTesting
    abstract String getEndpoint(@NonNull Context context);

    /**
     * Builds the {@link JSONObject} body of the request.
     * Note: don't forget to include the super implementation.
     *
     * @param context the context to execute with
     * @return the {@link JSONObject} body of the request.
     * @throws JSONException in case of a problem during building.
     */
    @CallSuper
    @NonNull
    protected JSONObject buildBody(@NonNull Context context) throws JSONException {
        // Every body carries the inventory block, and subclasses add their keys to the object
        // returned here.
        return new JSONObject()
                .put("inventory", RequestJson.buildRequestJson(context, clientAdapters));
    }

    /**
     * Default implementation to execute the request.
     * <p>
     * Note: Don't forget to call super implementation even you override it.
     *
     * @param context the context to execute with
     * @return an instance of {@link T}
     * @throws IOException network issues, supposed handshake expiration.
     */
    @CallSuper
    @NonNull
    @WorkerThread
    public T execute(@NonNull Context context) throws IOException {
        // Runs before the endpoint lookup, so a missing handshake or DoNotDisturb fails the call
        // before anything is posted.
        handshake(context);

        try {
            final String endpoint = getEndpoint(context);
            // A null or empty endpoint ends the call with IOException, and no request is made.
            if (TextUtils.isEmpty(endpoint)) {
                throw new IOException("Endpoint not found for" + " <" + this.adUnitId + ">");
            }

            final String body = buildBody(context).toString();
            Logger.debug(String.format("Thread name: %s, REQUEST: url %s [%s]",
                                       Thread.currentThread().getName(), endpoint, body));

            final HttpResponse httpResponse = httpClient
                    .execute(new HttpRequest.Builder()
                                     .setHttpMethod(HttpMethod.POST)
                                     .setUrl(endpoint)
                                     .setBody(new HttpBody(body, "application/json"))
                                     .build());

            final int status = httpResponse.getStatusCode();

            // Any 4xx or 5xx status drops the handshake and sets DoNotDisturb. The next execute
            // must then handshake again and meets the DoNotDisturb check.
            if (status >= 400) {
                storage.resetHandshake();
                storage.setDoNotDisturbByErrorResponse();
                throw new IOException("Server response status is: " + status);
            }

            // The content is expected to be a String, and a null body is parsed as the empty
            // string.
            final String response = (String) httpResponse.getContent();
            Logger.debug(String.format("Thread name: %s, RESPONSE: %s",
                                       Thread.currentThread().getName(), response));

            final String rawData = response != null ? response : "";
            T parsedResponse = parseResponse(rawData);

            switch (parsedResponse.getStatus()) {
                // Only an OK response refreshes the stored handshake, and it does so before
                // onResponse sees the result.
                case OK:
                    //update storage keys.
                    storage.setHandshake(parsedResponse.getHandshake());
                    onResponse(context, parsedResponse);
                    break;
                // An EMPTY response is still returned to the caller after the hook runs.
                case EMPTY:
                    onEmptyResponse();
                    break;
                // Same reset as an HTTP error status, reported with the server's message.
                case ERROR:
                    storage.resetHandshake();
                    storage.setDoNotDisturbByErrorResponse();
                    throw new ServerException(parsedResponse.getMessage());
                // Reached only for a status other than OK, EMPTY or ERROR.
                default:
                    throw new IOException("Invalid ResponseStatus: <"
                                                  + parsedResponse.getStatus() + ">");
            }

            return parsedResponse;
        } catch (ResponseParsingException | JSONException cause) {
            // Parsing and body-building failures reach callers as IOException, with the original
            // exception as the cause.
            throw new IOException(cause);
        }
    }
}
