/*
 * Base for the commands of a mediation chain, each carrying a command type, an optional mediation
 * token, an ad network id and an adapter timeout. The timeout is read once, in the constructor,
 * from the "networkTimeout" entry of the settings map and clamped, so later changes to the map do
 * not affect it. Subclasses turn themselves into an adapter through buildMediationAdapter and may
 * override getAdNetworkId and getType, as GetServerAdCommand does once it holds a ShowAdCommand
 * with the same token.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;

import java.util.Map;

/**
 * Represents a command to Load/Show an {@link Ad}
 * inside a mediation chain.
 */
public abstract class MediationCommand {

    @VisibleForTesting
    static final long ADAPTER_TIMEOUT_MIN_MILLIS = 0;
    /**
     * 50 minutes, that is 3000000 ms.
     */
    @VisibleForTesting
    static final long ADAPTER_TIMEOUT_MAX_MILLIS = 50 * 60 * 1000;
    /**
     * 30 seconds, used whenever the setting is missing, unparsable or not positive.
     */
    @VisibleForTesting
    static final long ADAPTER_TIMEOUT_DEFAULT_MILLIS = 30 * 1000;
    @NonNull
    private static final String ADAPTER_TIMEOUT_KEY = "networkTimeout";

    @NonNull
    protected final CommandType type;
    @Nullable
    protected final String mediationToken;
    @NonNull
    protected final String adNetworkId;
    private final long adapterTimeoutMillis;

    protected MediationCommand(@NonNull CommandType type,
                               @Nullable String mediationToken,
                               @NonNull String adNetworkId,
                               @NonNull Map<String, String> settings) {
        this.type = type;
        this.mediationToken = mediationToken;
        this.adNetworkId = adNetworkId;
        this.adapterTimeoutMillis = parseAdapterTimeoutMillis(
                settings.get(ADAPTER_TIMEOUT_KEY));
    }

    /**
     * Implementations pass themselves to the factory so it builds the adapter for the concrete
     * command class.
     */
    @NonNull
    public abstract <T extends MediationAdapter> T buildMediationAdapter(
            @NonNull MediationAdapterFactory<T> builder)
            throws InvalidConfigurationException;

    @NonNull
    public String getAdNetworkId() {
        return adNetworkId;
    }

    /**
     * Returns the time limit, in milliseconds, given to an adapter
     * to execute the current command.
     */
    long getAdapterTimeoutMillis() {
        return adapterTimeoutMillis;
    }

    @Nullable
    public String getMediationToken() {
        return mediationToken;
    }

    @NonNull
    public CommandType getType() {
        return type;
    }

    // Clamps the value to the allowed range; missing, unparsable or zero values use the default.
    @VisibleForTesting
    static long parseAdapterTimeoutMillis(@Nullable String adapterTimeoutRawMillis) {
        if (TextUtils.isEmpty(adapterTimeoutRawMillis)) {
            return ADAPTER_TIMEOUT_DEFAULT_MILLIS;
        }
        try {
            // Examples: "90000" stays 90000; "-5" is raised to 0 and so replaced by 30000;
            // "99999999" is cut to 3000000.
            long adapterTimeoutMillis = Math.min(ADAPTER_TIMEOUT_MAX_MILLIS,
                    Math.max(ADAPTER_TIMEOUT_MIN_MILLIS, Long.parseLong(adapterTimeoutRawMillis)));
            return adapterTimeoutMillis == 0 ? ADAPTER_TIMEOUT_DEFAULT_MILLIS : adapterTimeoutMillis;
        } catch (NumberFormatException ignored) {
            return ADAPTER_TIMEOUT_DEFAULT_MILLIS;
        }
    }

    @Override
    public String toString() {
        return "MediationCommand{" +
                "type=" + type +
                ", mediationToken='" + mediationToken + '\'' +
                ", adNetworkId='" + adNetworkId + '\'' +
                ", adapterTimeoutMillis=" + adapterTimeoutMillis +
                '}';
    }

}
