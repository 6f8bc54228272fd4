/*
 * Holds the fields of an ad request (ad unit id, adapter set, ad type, ad network id, mediation
 * token), which are set through chained with- methods that return the concrete request type via
 * getSelf, or restored from a Parcel in the same order writeToParcel writes them. buildPayload
 * checks the required fields and, if one is missing, logs a warning and returns null. Otherwise it
 * passes the values to the subclass's createPayload, which builds a Payload that keeps them in
 * final fields.
 */
package com.belbelix.sdk.network;

import android.os.Parcel;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.utils.ParcelUtils;

import java.util.Collections;
import java.util.Set;

/**
 * This is the common api request implementation to request (from the backend) any type of ad.
 *
 * @param <TRequest> the actual concrete request type
 * @param <TPayload> the parametrized payload type
 */
public abstract class BaseApiRequest<TRequest extends BaseApiRequest<TRequest, TPayload>,
        TPayload extends BaseApiRequest.Payload> extends Request {

    @Nullable
    public String adUnitId;
    @Nullable
    public Set<String> availableAdapters;
    @Nullable
    public AdType adType;
    @Nullable
    public String adNetworkId;
    @Nullable
    public String mediationToken;

    BaseApiRequest() {
    }

    /**
     * The read order here must match writeToParcel exactly: unit id, adapter set, type name,
     * network id, token. Changing one side without the other shifts every later field. The type
     * travels as its enum name and AdType.parse turns it back.
     */
    BaseApiRequest(@NonNull Parcel parcel) {
        adUnitId = ParcelUtils.readNullableString(parcel);
        availableAdapters = ParcelUtils.readStringSet(parcel);
        adType = AdType.parse(ParcelUtils.readNullableString(parcel));
        adNetworkId = ParcelUtils.readNullableString(parcel);
        mediationToken = ParcelUtils.readNullableString(parcel);
    }

    @Nullable
    protected abstract TPayload createPayload(@NonNull String adUnitId,
                                              @NonNull Set<String> availableAdapters,
                                              @NonNull AdType adType,
                                              @NonNull String mediationToken,
                                              @NonNull String adNetworkId);

    @Nullable
    TPayload buildPayload() {

        // Checks run in order and stop at the first missing value, so only one warning is logged.
        // For example, an empty adUnitId with a null adType logs only the adUnitId warning.
        // TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.warn("BaseApiRequest | [adUnitId] is empty");
            return null;
        }

        if (adType == null) {
            Logger.warn("BaseApiRequest | [adType] is empty");
            return null;
        }

        if (TextUtils.isEmpty(mediationToken)) {
            Logger.warn("BaseApiRequest | [mediationToken] is empty");
            return null;
        }

        if (TextUtils.isEmpty(adNetworkId)) {
            Logger.warn("BaseApiRequest | [adNetworkId] is empty");
            return null;
        }

        // A missing adapter set is not an error: it is replaced by an empty set and stored back
        // into the field, so a later writeToParcel writes the empty set.
        if (availableAdapters == null) {
            availableAdapters = Collections.emptySet();
        }

        // Can still yield null, since createPayload is declared nullable.
        return createPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId);
    }

    /**
     * Lets every with- method return TRequest, so chained calls keep the concrete subclass type.
     */
    @NonNull
    abstract TRequest getSelf();

    @NonNull
    public TRequest withAdNetworkId(@Nullable String adNetworkId) {
        this.adNetworkId = adNetworkId;
        return getSelf();
    }

    @NonNull
    public TRequest withAdUnitId(@Nullable String adUnitId) {
        this.adUnitId = adUnitId;
        return getSelf();
    }

    /**
     * Stores the given set reference itself; buildPayload later passes that same reference on.
     */
    @NonNull
    public TRequest withAvailableAdapters(@NonNull Set<String> availableAdapters) {
        this.availableAdapters = availableAdapters;
        return getSelf();
    }

    /**
     * Sets adType, the value that buildPayload requires to be non-null.
     */
    @NonNull
    public TRequest withBannerType(@Nullable AdType adType) {
        this.adType = adType;
        return getSelf();
    }

    @NonNull
    public TRequest withMediationToken(@Nullable String mediationToken) {
        this.mediationToken = mediationToken;
        return getSelf();
    }

    /**
     * The Parcel constructor reads these five values before any subclass field, so an override
     * must call this before writing its own values.
     */
    @CallSuper
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        ParcelUtils.writeNullableString(dest, adUnitId);
        ParcelUtils.writeStringSet(dest, availableAdapters);
        ParcelUtils.writeNullableString(dest, adType == null ? null : adType.name());
        ParcelUtils.writeNullableString(dest, adNetworkId);
        ParcelUtils.writeNullableString(dest, mediationToken);
    }

    static abstract class Payload {

        @NonNull
        final String adUnitId;
        @NonNull
        final Set<String> availableAdapters;
        @NonNull
        final AdType adType;
        @NonNull
        final String mediationToken;
        @NonNull
        final String adNetworkId;

        Payload(@NonNull String adUnitId,
                @NonNull Set<String> availableAdapters,
                @NonNull AdType adType,
                @NonNull String mediationToken,
                @NonNull String adNetworkId) {
            this.adUnitId = adUnitId;
            this.availableAdapters = availableAdapters;
            this.adType = adType;
            this.mediationToken = mediationToken;
            this.adNetworkId = adNetworkId;
        }
    }
}
