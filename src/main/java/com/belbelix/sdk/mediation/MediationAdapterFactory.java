/*
 * Creates mediation adapters of type T from each of the three ad command kinds. It must return a
 * non-null adapter or throw InvalidConfigurationException when one cannot be configured.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import com.belbelix.sdk.base.GetClientAdCommand;
import com.belbelix.sdk.base.GetServerAdCommand;
import com.belbelix.sdk.base.ShowAdCommand;

public abstract class MediationAdapterFactory<T extends MediationAdapter> {
    @NonNull
    public abstract T build(@NonNull GetClientAdCommand command) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull GetServerAdCommand command) throws InvalidConfigurationException;

    @NonNull
    public abstract T build(@NonNull ShowAdCommand command) throws InvalidConfigurationException;
}
