/*
 * Represents a mediation command asking for a client-side ad from one ad network, together with
 * that network's settings. It builds its adapter by passing itself to the given factory.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

import java.util.Collections;
import java.util.Map;

public class GetClientAdCommand extends MediationCommand {

    @NonNull
    private final Map<String, String> adNetworkSettings;

    public GetClientAdCommand(@Nullable String mediationToken,
                              @NonNull String adNetworkId,
                              @NonNull Map<String, String> networkSettings) {
        super(CommandType.GET_CLIENT_AD, mediationToken, adNetworkId, networkSettings);

        // Wrapped read-only, so callers can't change the settings through the getter; changes made
        // to the original map still show through.
        this.adNetworkSettings = Collections.unmodifiableMap(networkSettings);
    }

    @NonNull
    public Map<String, String> getAdNetworkSettings() {
        return adNetworkSettings;
    }

    @NonNull
    @Override
    public <T extends MediationAdapter> T buildMediationAdapter(@NonNull MediationAdapterFactory<T> factory) throws InvalidConfigurationException {
        // Hands this command to the factory; the factory decides which adapter to build.
        return factory.build(this);
    }

}
