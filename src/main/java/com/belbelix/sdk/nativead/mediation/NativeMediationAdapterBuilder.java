/*
 * Declares the single factory call through which a network's native adapter is built, taking the
 * context, configuration, request data, test flag, listener and logger.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/**
 * Builds a network's native adapter. {@link MediationConfig#getNativeAdapterBuilder()} names the
 * implementing class, which needs a public no-argument constructor.
 */
public interface NativeMediationAdapterBuilder {

    /**
     * A configuration that can't produce an adapter is reported by throwing
     * InvalidConfigurationException, not by returning null, since the result is marked non-null.
     */
    @NonNull
    NativeMediationAdapter build(@NonNull Context context,
                                 @NonNull String name,
                                 @NonNull MediationConfig config,
                                 @NonNull AdRequestData adRequestData,
                                 boolean testMode,
                                 @NonNull NativeMediationListener listener,
                                 @NonNull MediationLogger logger) throws InvalidConfigurationException;
}
