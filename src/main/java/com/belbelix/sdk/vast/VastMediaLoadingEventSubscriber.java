/*
 * Passes media-caching results through EventManager from a sender reporting on a URL to a receiver
 * waiting on that URL. sendLoaded and sendError publish a completed or failed event whose Bundle
 * holds the request URL and either the cache URL or an error message. An instance subscribed for
 * getEventActions filters those events by its own request URL and forwards matches to its listener
 * on EventManager's thread.
 */
package com.belbelix.sdk.vast;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.VASTLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VastMediaLoadingEventSubscriber implements EventSubscriber {

    public interface Listener {

        void onLoaded(@NonNull String requestUrl, @NonNull String cacheUrl);

        void onError(@NonNull String requestUrl, @Nullable String errorMessage);
    }

    private static final String ACTION_MEDIA_COMPLETED = "com.belbelix.sdk.vast.action.media.load.complete";
    private static final String ACTION_MEDIA_FAILED = "com.belbelix.sdk.vast.action.media.load.error";

    private static final String ARG_REQUEST_URL = "request_url";
    private static final String ARG_CACHE_URL = "cache_url";
    private static final String ARG_ERROR_MESSAGE = "error_message";

    @NonNull
    private static final List<String> ACTIONS;

    static {
        // Wrapped as unmodifiable, so the shared list returned by getEventActions cannot be
        // altered through it.
        ACTIONS = Collections.unmodifiableList(Arrays.asList(ACTION_MEDIA_COMPLETED, ACTION_MEDIA_FAILED));
    }

    @NonNull
    public static List<String> getEventActions() {
        return ACTIONS;
    }

    public static void sendError(final @NonNull Context context,
                                 final @NonNull String requestUrl,
                                 final @Nullable String errorMessage) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_REQUEST_URL, requestUrl);
        bundle.putString(ARG_ERROR_MESSAGE, errorMessage);
        EventManager.getInstance().publish(context, ACTION_MEDIA_FAILED, bundle);
    }

    public static void sendLoaded(final @NonNull Context context,
                                  final @NonNull String requestUrl,
                                  final @NonNull String cacheUrl) {
        final Bundle bundle = new Bundle();
        bundle.putString(ARG_REQUEST_URL, requestUrl);
        bundle.putString(ARG_CACHE_URL, cacheUrl);
        EventManager.getInstance().publish(context, ACTION_MEDIA_COMPLETED, bundle);
    }

    @NonNull
    private final String requestUrl;

    /**
     * Written by setListener and read on whichever thread calls onReceive; with no listener every
     * event is ignored.
     */
    @Nullable
    private volatile Listener listener;

    public VastMediaLoadingEventSubscriber(final @NonNull String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public void onReceive(final @NonNull Context context,
                          final @Nullable String action,
                          final @Nullable Bundle extras) {

        // Events carry their data only in extras, so one without an action or extras is logged and
        // dropped.
        if (action == null || extras == null) {
            VASTLog.d("VastMediaLoadingEventSubscriber received empty message");
            return;
        }

        // Read once into a local, so a setListener call during delivery cannot swap or null the
        // target between the check and the call.
        final Listener listener = this.listener;
        switch (action) {
            case ACTION_MEDIA_COMPLETED:
                if (listener != null) {
                    final String requestUrl = extras.getString(ARG_REQUEST_URL);
                    // Every subscriber receives every media event; only an exact request-URL match
                    // is acted on, and a missing URL in extras never matches.
                    if (this.requestUrl.equals(requestUrl)) {
                        final String cacheUrl = extras.getString(ARG_CACHE_URL);
                        VASTLog.d("Vast media cached. Cache Url: " + cacheUrl);
                        // A completion without a cache URL is reported through onError with the
                        // message "cache url is null" rather than as loaded.
                        if (cacheUrl == null) {
                            VASTLog.d("Vast media cache url is null. Request Url: " + requestUrl);
                            listener.onError(requestUrl, "cache url is null");
                        } else {
                            listener.onLoaded(requestUrl, cacheUrl);
                        }
                    }
                }
                break;
            case ACTION_MEDIA_FAILED:
                if (listener != null) {
                    final String requestUrl = extras.getString(ARG_REQUEST_URL);
                    if (this.requestUrl.equals(requestUrl)) {
                        final String errorMessage = extras.getString(ARG_ERROR_MESSAGE);
                        VASTLog.d("Vast media failed to cache. Request Url: " + requestUrl);
                        // The error message may be null when the sender gave none.
                        listener.onError(requestUrl, errorMessage);
                    }
                }
                break;
            default:
                VASTLog.d("VastMediaLoadingEventSubscriber Unknown action [" + action + "]");
                break;
        }
    }

    public void setListener(final @Nullable Listener listener) {
        this.listener = listener;
    }
}
