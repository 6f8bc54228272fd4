/*
 * Carries ad content that has already been received (html, vast markup or native data, any of
 * which may be null) together with the ad's callbacks, as a SHOW_AD command of the mediation
 * chain. A GetServerAdCommand with the same non-empty mediation token can attach it and then
 * reports this command's network id and type in place of its own.
 */
package com.belbelix.sdk.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapter;
import com.belbelix.sdk.mediation.MediationAdapterFactory;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.parsers.Callbacks;

import java.util.Map;

/**
 * Represents a command to show an {@link Ad} inside a mediation chain
 * from already received html, vast or native data.
 */
public class ShowAdCommand extends MediationCommand {

    @Nullable
    private final String html;

    @Nullable
    private final String vast;

    @Nullable
    private final NativeAdData nativeData;

    /**
     * Protected, so subclasses can read it directly as well as through getCallbacks.
     */
    @NonNull
    protected final Callbacks callbacks;

    public ShowAdCommand(@Nullable String mediationToken,
                         @NonNull String adNetworkId,
                         @Nullable String html,
                         @Nullable String vast,
                         @Nullable NativeAdData nativeData,
                         @NonNull Map<String, String> settings,
                         @NonNull Callbacks callbacks) {

        super(CommandType.SHOW_AD, mediationToken, adNetworkId, settings);
        this.html = html;
        this.vast = vast;
        this.nativeData = nativeData;
        this.callbacks = callbacks;
    }

    @NonNull
    @Override
    public <T extends MediationAdapter> T buildMediationAdapter(
            @NonNull MediationAdapterFactory<T> builder)
            throws InvalidConfigurationException {

        // Passing this with its static type ShowAdCommand resolves the factory's build call
        // against ShowAdCommand rather than the base class.
        return builder.build(this);
    }

    @NonNull
    public Callbacks getCallbacks() {
        return callbacks;
    }

    @Nullable
    public String getHtml() {
        return html;
    }

    @Nullable
    public NativeAdData getNativeData() {
        return nativeData;
    }

    @Nullable
    public String getVast() {
        return vast;
    }
}
