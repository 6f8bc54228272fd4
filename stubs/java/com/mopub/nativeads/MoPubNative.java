/*
 * Each makeRequest starts its own thread for the network fetch, and the listener is only called
 * from the main looper. The custom event's loadNativeAd also runs on the main thread. Only the
 * first load or failure a custom event reports reaches the listener, because an ended flag drops
 * any later report from that same event.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.mopub.network.Networking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for MoPub's native ad loader (MoPub is not served). makeRequest asks the ad server named
 * by the system property "mopub.adserver" (host[:port], default mopub.example; https once
 * Networking.useHttps(true)) with GET /m/ad?id=&lt;ad unit&gt;&amp;q=&lt;keywords&gt;&amp;ll=&lt;lat,lng&gt;&amp;assets=...
 * An answer of 204 is no fill; else a JSON object {custom_event_class?, server_extras, imptracker[],
 * clktracker[]}. The named custom event class (an ad network's adapter) is created by name, else
 * MoPub's own static ad is built; it is loaded with the local extras and the server extras, and
 * the loaded ad goes with the first registered renderer supporting it to the listener, on the
 * main thread.
 */
public class MoPubNative {

    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeAd nativeAd);

        void onNativeFail(NativeErrorCode errorCode);
    }

    public static final String AD_SERVER_PROPERTY = "mopub.adserver";

    private final Context context;
    private final String adUnitId;
    private final MoPubNativeNetworkListener listener;
    private final List<MoPubAdRenderer> renderers = new ArrayList<>();
    private final Map<String, Object> localExtras = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void setLocalExtras(Map<String, Object> extras) {
        localExtras.clear();
        if (extras != null) {
            localExtras.putAll(extras);
        }
    }

    public void makeRequest(RequestParameters requestParameters) {
        final String url = adUrl(requestParameters);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject answer = fetch(url);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (answer == null) {
                                listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
                            } else {
                                load(answer);
                            }
                        }
                    });
                } catch (JSONException e) {
                    fail(NativeErrorCode.INVALID_RESPONSE);
                } catch (IOException e) {
                    fail(NativeErrorCode.CONNECTION_ERROR);
                }
            }
        }, "mopub-request").start();
    }

    private String adUrl(RequestParameters parameters) {
        StringBuilder url = new StringBuilder(Networking.getScheme()).append("://")
                .append(System.getProperty(AD_SERVER_PROPERTY, "mopub.example"))
                .append("/m/ad?id=").append(encode(adUnitId));
        if (parameters != null) {
            if (parameters.getKeywords() != null) {
                url.append("&q=").append(encode(parameters.getKeywords()));
            }
            Location location = parameters.getLocation();
            if (location != null) {
                url.append("&ll=").append(location.getLatitude()).append(',').append(location.getLongitude());
            }
            if (parameters.getDesiredAssets() != null) {
                StringBuilder assets = new StringBuilder();
                for (RequestParameters.NativeAdAsset asset : parameters.getDesiredAssets()) {
                    assets.append(assets.length() == 0 ? "" : ",").append(asset);
                }
                url.append("&assets=").append(encode(assets.toString()));
            }
        }
        return url.toString();
    }

    /** The answer, or null for no fill (204, no body). */
    private static JSONObject fetch(String url) throws IOException, JSONException {
        byte[] body = NativeImageHelper.download(url);
        return body.length == 0 ? null : new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private void load(JSONObject answer) {
        CustomEventNative customEvent;
        String className = answer.optString("custom_event_class", "");
        if (className.isEmpty()) {
            customEvent = new StaticAdEvent();
        } else {
            try {
                customEvent = Class.forName(className).asSubclass(CustomEventNative.class).newInstance();
            } catch (Exception | LinkageError e) {
                listener.onNativeFail(NativeErrorCode.NATIVE_ADAPTER_CONFIGURATION_ERROR);
                return;
            }
        }
        final List<String> impressionTrackers = strings(answer.optJSONArray("imptracker"));
        final List<String> clickTrackers = strings(answer.optJSONArray("clktracker"));
        Map<String, String> serverExtras = new HashMap<>();
        JSONObject extras = answer.optJSONObject("server_extras");
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                serverExtras.put(key, extras.optString(key));
            }
        }
        customEvent.loadNativeAd(context, new CustomEventNative.CustomEventNativeListener() {
            private boolean ended;

            @Override
            public void onNativeAdLoaded(final BaseNativeAd nativeAd) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ended) {
                            return;
                        }
                        ended = true;
                        for (MoPubAdRenderer renderer : renderers) {
                            if (renderer.supports(nativeAd)) {
                                listener.onNativeLoad(new NativeAd(nativeAd, renderer, impressionTrackers, clickTrackers));
                                return;
                            }
                        }
                        listener.onNativeFail(NativeErrorCode.NATIVE_RENDERER_CONFIGURATION_ERROR);
                    }
                });
            }

            @Override
            public void onNativeAdFailed(final NativeErrorCode errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!ended) {
                            ended = true;
                            listener.onNativeFail(errorCode);
                        }
                    }
                });
            }
        }, new HashMap<>(localExtras), serverExtras);
    }

    private void fail(final NativeErrorCode errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeFail(errorCode);
            }
        });
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
