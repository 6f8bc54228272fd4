/*
 * Adds an optional latency to the generic API request. The latency is set through withLatency,
 * kept across Parcel round trips after the parent's fields, and passed to subclasses when a
 * payload is created. Subclasses supply getSelf for chaining, and buildLatencyPayload to turn the
 * request fields plus the latency into their own payload type, or null when they cannot.
 */
package com.belbelix.sdk.network;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.utils.ParcelUtils;

import java.util.Set;

/**
 * Class which represent a latency aware {@link BaseApiRequest}.
 *
 */
public abstract class LatencyAwareRequest<TRequest extends LatencyAwareRequest<TRequest, TPayload>, TPayload extends LatencyAwareRequest.LatencyAwarePayload>
        extends BaseApiRequest<TRequest, TPayload> {

    /**
     * Public and mutable; the value it holds when a payload is created is the latency that payload
     * keeps.
     */
    @Nullable
    public Latency latency;

    LatencyAwareRequest() {
    }

    /**
     * Reads latency only after the parent has read its own fields, matching writeToParcel; both
     * sides must change together.
     */
    LatencyAwareRequest(@NonNull Parcel in) {
        super(in);
        latency = ParcelUtils.readParcelable(in, Latency.CREATOR);
    }

    /**
     * Set the occurred adapter's latency.
     *
     * @param latency The latency of the external intent.
     * @return This {@link BaseApiRequest} instance.
     */
    @NonNull
    public TRequest withLatency(@Nullable Latency latency) {
        // This holds only if each subclass's getSelf returns the instance itself as TRequest.
        this.latency = latency;
        return getSelf();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the parent's fields, so the Parcel constructor reads it back from the same
        // position.
        ParcelUtils.writeParcelable(dest, flags, latency);
    }

    @Nullable
    protected TPayload createPayloadWithLatency(@NonNull String adUnitId,
                                                @NonNull Set<String> availableAdapters,
                                                @NonNull AdType adType,
                                                @NonNull String mediationToken,
                                                @NonNull String adNetworkId) {
        // Reads the field at call time, so a later withLatency call does not change payloads built
        // earlier.
        return buildLatencyPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
    }

    /**
     * Returning null means no payload can be built from the current state; the latency argument
     * may be null.
     */
    @Nullable
    protected abstract TPayload buildLatencyPayload(@NonNull String adUnitId,
                                                    @NonNull Set<String> availableAdapters,
                                                    @NonNull AdType adType,
                                                    @NonNull String mediationToken,
                                                    @NonNull String adNetworkId,
                                                    @Nullable Latency latency);

    @Nullable
    @Override
    protected TPayload createPayload(@NonNull String adUnitId,
                                    @NonNull Set<String> availableAdapters,
                                    @NonNull AdType adType,
                                    @NonNull String mediationToken,
                                    @NonNull String adNetworkId) {
        // Sends the parent's payload hook through the latency-aware path, so subclasses only
        // implement buildLatencyPayload.
        return createPayloadWithLatency(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    static abstract class LatencyAwarePayload extends BaseApiRequest.Payload {

        @Nullable
        final Latency latency;

        LatencyAwarePayload(@NonNull String adUnitId,
                            @NonNull Set<String> availableAdapters,
                            @NonNull AdType adType,
                            @NonNull String mediationToken,
                            @NonNull String adNetworkId,
                            @Nullable Latency latency) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
            this.latency = latency;

        }
    }
}
