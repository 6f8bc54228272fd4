package com.belbelix.sdk.nativeassets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.nativeassets.mediation.NativeAdResourceLoader;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.GetAdCall;
import com.belbelix.sdk.network.GetAdLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.util.Collections;

/**
 * {@link NativeAssetsAdapterFactory} is responsible for acting as {@link MediationAdapterFactory} for
 * {@link NativeAssetsAd}
 */
class NativeAssetsAdapterFactory extends MediationAdapterFactory<NativeAssetsMediationAdapter> {

    @NonNull
    private final Context context;

    @NonNull
    private final String adUnitId;

    @NonNull
    private final NativeAdResourceLoader.ResourceRequirements options;

    @NonNull
    private final AdUnitStorage adUnitStorage;

    @NonNull
    private final NativeAssetsAdImpl.AdapterListener listener;

    /**
     * Holds what each adapter needs. Every adapter built by this factory gets the same listener
     * and the same prefetch options.
     */
    NativeAssetsAdapterFactory(@NonNull final Context context,
                               @NonNull final String adUnitId,
                               @NonNull final NativeAdResourceLoader.ResourceRequirements options,
                               @NonNull final AdUnitStorage adUnitStorage,
                               @NonNull final NativeAssetsAdImpl.AdapterListener listener) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.options = options;
        this.adUnitStorage = adUnitStorage;
        this.listener = listener;
    }

    /**
     * Handles requests to build an adapter for client side auction ( getClientAd )
     *
     * @param command {@link GetClientAdCommand}
     * @return never returns
     * @throws InvalidConfigurationException always, as it is not supported
     */
    @NonNull
    public NativeAssetsMediationAdapter createClientAdapter(@NonNull final GetClientAdCommand command) throws InvalidConfigurationException {
        // Client-side auction is not offered for native ads. This always throws, so
        // build(GetClientAdCommand) never returns normally.
        throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
    }

    /**
     * Handles requests to build an adapter for server side auction ( getServerAd )
     *
     * @param command {@link GetServerAdCommand}
     * @return an instance of {@link NativeAssetsMediationAdapter}
     * @throws InvalidConfigurationException if request data or mediation token is missing
     */
    @NonNull
    public NativeAssetsMediationAdapter createServerAdapter(@NonNull final GetServerAdCommand command) throws InvalidConfigurationException {
        final String requestData = command.getRequestData();
        final String token = command.getMediationToken();
        // TextUtils.isEmpty rejects null and "" alike. Either value missing aborts before any call
        // object is created.
        if (TextUtils.isEmpty(requestData) || TextUtils.isEmpty(token)) {
            throw new InvalidConfigurationException("Not all mandatory parameters are present");
        }
        // Matches the size arguments NativeAssetsAdImpl passes to its base class. Each server
        // adapter gets its own HttpClient.
        final GetAdCall getAdCall = new GetAdCall(adUnitId, Collections.<String>emptySet(),
                AdType.NATIVE, BannerSize.BANNER_SIZE_INTERSTITIAL, token, requestData, adUnitStorage, new HttpClient());
        return new NativeAssetsServerAdapter(context, command, options,
                new GetAdLoadable(context, getAdCall), adUnitStorage, listener);
    }

    /**
     * Handles requests to build an adapter to show a native ad
     *
     * @param command {@link ShowAdCommand}
     * @return an instance of {@link NativeAssetsMediationAdapter}
     * @throws InvalidConfigurationException if the command carries no native data
     */
    @NonNull
    public NativeAssetsMediationAdapter createShowAdapter(@NonNull final ShowAdCommand command) throws InvalidConfigurationException {
        final NativeAdData adData = command.getNativeData();
        // A show command without native data cannot be shown by this ad type.
        if (adData == null) {
            throw new InvalidConfigurationException("Not supported in NativeAssetsAd");
        }
        // Callbacks come from the command, so the impression and click URLs this adapter reports
        // are the ones that command carries.
        return new NativeAssetsShowAdapter(context, adData, command.getCallbacks(),
                adUnitStorage, options,
                this.listener);
    }

    /**
     * These overrides only route each command type to its typed create method.
     */
    @NonNull
    @Override
    public NativeAssetsMediationAdapter build(@NonNull GetClientAdCommand command) throws InvalidConfigurationException {
        return createClientAdapter(command);
    }

    @NonNull
    @Override
    public NativeAssetsMediationAdapter build(@NonNull GetServerAdCommand command) throws InvalidConfigurationException {
        return createServerAdapter(command);
    }

    @NonNull
    @Override
    public NativeAssetsMediationAdapter build(@NonNull ShowAdCommand command) throws InvalidConfigurationException {
        return createShowAdapter(command);
    }
}
