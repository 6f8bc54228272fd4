package com.gartabex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.gartabex.util.Logger;

/**
 * The Flurry SDK's agent as the app starts it: from the settings of its remote config value.
 */
public class ExtendedFlurryAgent extends FlurryAgent {

    private static final String TAG = ExtendedFlurryAgent.class.getSimpleName();

    /**
     * Turns on the SDK's own log; the analytics wrapper sets it for every environment but LIVE.
     */
    public static boolean isDebug = false;

    /**
     * Builds the agent for the config's API key; without a key Flurry is left unstarted, so its
     * events are dropped.
     */
    public static boolean init(Context context, FlurryAnalyticsConfig config) {
        if (config == null || TextUtils.isEmpty(config.getApiKey())) {
            Logger.debug(TAG, "no Flurry API key, Flurry not started");
            return false;
        }
        new FlurryAgent.Builder()
                .withLogEnabled(isDebug)
                .withContinueSessionMillis(config.getContinueSessionMillis())
                .build(context, config.getApiKey());
        return true;
    }

    /**
     * Flurry settings read from the JSON of the remote config value "flurry_analytics_id".
     */
    public static class FlurryAnalyticsConfig {

        @SerializedName("api_key")
        private String apiKey;

        @SerializedName("continue_session_millis")
        private long continueSessionMillis = 10000;

        public static FlurryAnalyticsConfig fromJson(String json) {
            FlurryAnalyticsConfig config = null;
            try {
                config = new Gson().fromJson(json, FlurryAnalyticsConfig.class);
            } catch (JsonSyntaxException e) {
                Logger.debug(TAG, "flurry config not parsed: " + e.getMessage());
            }
            return config != null ? config : new FlurryAnalyticsConfig();
        }

        public String getApiKey() {
            return apiKey;
        }

        public long getContinueSessionMillis() {
            return continueSessionMillis;
        }
    }
}
