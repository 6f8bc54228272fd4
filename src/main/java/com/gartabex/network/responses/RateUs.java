/*
 * Rate-us settings parsed by Gson from the snake_case keys of the "rate_us_settings" section;
 * every value is 0 when its key is missing.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

public class RateUs {

    /**
     * None of these values is checked or combined here; callers decide how to compare them.
     */
    @SerializedName("rate_us_call_dur_min")
    private int rateUsCallDuration;

    @SerializedName("rate_us_min_impression_delta")
    private long rateUsDelta;//delta time between the last impression timestamp and now

    @SerializedName("rate_us_frequency_calls")
    private int rateUsFrequencyCalls;

    @SerializedName("rate_us_frequency_messages")
    private int rateUsFrequencyMessages;

    @SerializedName("rate_us_max_impressions")
    private int rateUsMaxImpressions;

    public int getRateUsCallDuration() {
        return rateUsCallDuration;
    }

    public long getRateUsDelta() {
        return rateUsDelta;
    }

    public int getRateUsFrequencyCalls() {
        return rateUsFrequencyCalls;
    }

    public int getRateUsFrequencyMessages() {
        return rateUsFrequencyMessages;
    }

    public int getRateUsMaxImpressions() {
        return rateUsMaxImpressions;
    }
}
