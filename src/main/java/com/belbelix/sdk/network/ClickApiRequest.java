/*
 * Parcelable click request. When executed, it takes the payload built through BaseApiRequest and
 * sends a config request with it. createPayload forwards to createRequest, which wraps the ad
 * unit, adapters, ad type, request data and mediation token in a ClickPayload. execute passes the
 * payload's fields, plus its ad network id, to a ConfigRequest and runs executeConfig. Parceling
 * adds no state of its own: writeToParcel and the Parcel constructor both defer to BaseApiRequest.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.Set;

public class ClickApiRequest extends BaseApiRequest implements Parcelable {

    /**
     * Android looks up a public static field named CREATOR to rebuild Parcelable objects, so the
     * name must not change.
     */
    @NonNull
    public static final ClickRequestCreator CREATOR = new ClickRequestCreator();

    public ClickApiRequest() {}

    private ClickApiRequest(@NonNull final Parcel in) {
        super(in);

    }

    @Nullable
    @Override
    protected Payload createPayload(@NonNull final String adUnitId,
                                    @NonNull final Set clientAdapters,
                                    @NonNull final AdType adType,
                                    @NonNull final String requestData,
                                    @NonNull final String mediationToken) {

        return createRequest(adUnitId, clientAdapters, adType, requestData, mediationToken);
    }

    @NonNull
    @Override
    BaseApiRequest getSelf() {
        // Returns this instance through asRequest, so the base class works on this same object.
        return asRequest();
    }

    @Nullable
    protected ClickPayload createRequest(@NonNull final String adUnitId,
                                         @NonNull final Set<String> clientAdapters,
                                         @NonNull final AdType adType,
                                         @NonNull final String requestData,
                                         @NonNull final String mediationToken) {

        return new ClickPayload(adUnitId, clientAdapters, adType, requestData, mediationToken);
    }

    @NonNull
    ClickApiRequest asRequest() {
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void execute(@NonNull final Context context,
                        @NonNull final HttpClient httpClient) throws IOException {

        final ClickPayload clickPayload = (ClickPayload) buildPayload();

        // A null payload ends execution quietly, with no network call.
        if (clickPayload == null) {
            return;
        }

        // The config request reuses the click payload's fields and adds its ad network id.
        final ConfigRequest configRequest = new ConfigRequest(
                clickPayload.adUnitId,
                clickPayload.availableAdapters,
                clickPayload.adType,
                clickPayload.mediationToken,
                clickPayload.adNetworkId,
                httpClient);

        configRequest.executeConfig(context);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only base-class state is written, matching the Parcel constructor, which reads only
        // through super.
        super.writeToParcel(dest, flags);
    }

    // The Payload
    static class ClickPayload extends Payload {
        ClickPayload(@NonNull final String adUnitId,
                     @NonNull final Set<String> clientAdapters,
                     @NonNull final AdType adType,
                     @NonNull final String requestData,
                     @NonNull final String mediationToken) {

            super(adUnitId, clientAdapters, adType, requestData, mediationToken);
        }
    }

    // The creator
    static class ClickRequestCreator implements Creator<ClickApiRequest> {
        public ClickApiRequest readRequest(@NonNull final Parcel in) {
            return new ClickApiRequest(in);
        }

        @Override
        public ClickApiRequest createFromParcel(@NonNull final Parcel source) {
            return readRequest(source);
        }

        @Override
        public ClickApiRequest[] newArray(final int size) {
            // Used by Android when it needs an array of parcelled requests.
            return newRequestArray(size);
        }

        public ClickApiRequest[] newRequestArray(int size) {
            return new ClickApiRequest[size];
        }
    }
}
