/*
 * Collects the mediation configs that may support native ads and builds native mediation adapters
 * by network name. At class load, a static block tries to create each listed config class by name.
 * Any class whose creation throws is skipped, and the rest go into registeredConfigs and the
 * shared MediationAdapterRegistry. build looks up a config by name, requires it to be available
 * and to name a native adapter builder class, creates that builder and delegates to it.
 * getAvailableAdapters returns the names of registered configs whose available() is true at call
 * time.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each native-specific mediation should register here.
 * On error an {@link InvalidConfigurationException} is thrown.
 */
public final class NativeMediationAdapterRegistry {

    /**
     * Fixed integer IDs, numbered 1 to 8, one for each native adapter variant.
     */
    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int BELBELIX_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;

    /**
     * Equals the count of the unique IDs above, not the seven class names below.
     */
    public static final int NATIVE_ADAPTERS_NUMBER = 8;

    @NonNull
    private static final List<String> adapterClassNames;

    static {
        // Declare here all classes you want to check for native ad support
        adapterClassNames = Collections.unmodifiableList(Arrays.asList(
            "com.belbelix.sdk.mediation.admob.AdMobMediation",
            "com.belbelix.sdk.mediation.applovin.ApplovinMediation",
            "com.belbelix.sdk.mediation.baidu.BaiduMediation",
            "com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation",
            "com.belbelix.sdk.mediation.facebook.FacebookMediation",
            "com.belbelix.sdk.mediation.inlocomedia.InLocoMediaMediation",
            "com.belbelix.sdk.mediation.mopub.MopubMediation"
        ));
    }

    /**
     * Initial capacity 7 matches the seven class names. Static initializers run in textual order,
     * so adapterClassNames is already filled when the loop below runs; moving this block above
     * that one would iterate a null list.
     */
    @NonNull
    private static final Set<MediationConfig> registeredConfigs = new HashSet<>(7);

    static {
        // Any exception from create skips that class only, so one missing or broken network leaves
        // the others registered.
        for (final String adapterClassName : adapterClassNames) {
            MediationConfig config;
            try {
                config = MediationAdapterRegistry.create(adapterClassName, MediationConfig.class);
            } catch (Exception e) {
                // Next class
                continue;
            }
            // Each config is kept locally for getAvailableAdapters and also added to the shared
            // registry that build reads from.
            registeredConfigs.add(config);
            MediationAdapterRegistry.add(config);
        }
    }

    private NativeMediationAdapterRegistry() {
    }

    @UiThread
    @NonNull
    public static NativeMediationAdapter build(
            @NonNull String mediationAdapterName,
            @NonNull Context context,
            @NonNull AdRequestData adRequestData,
            boolean testMode,
            @NonNull NativeMediationListener mediationAdapterListener,
            @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        MediationConfig mediationConfig = MediationAdapterRegistry.get(mediationAdapterName);

        String builderClassName = mediationConfig.getNativeAdapterBuilder();
        // A config that is unavailable, or that names no native builder class, is rejected with
        // the same exception message a failed builder creation produces.
        if (!mediationConfig.available() || TextUtils.isEmpty(builderClassName)) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + mediationAdapterName + "]");
        }

        NativeMediationAdapterBuilder builder;
        try {
            // The builder is created by class name. Any creation failure is rethrown as
            // InvalidConfigurationException, and the original cause is not attached.
            builder = MediationAdapterRegistry.create(builderClassName, NativeMediationAdapterBuilder.class);
        } catch (Exception e) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + mediationAdapterName + "]");
        }

        return builder.build(context, mediationAdapterName, mediationConfig,
                adRequestData, testMode, mediationAdapterListener, mediationLogger);
    }

    @NonNull
    public static Set<String> getAvailableAdapters() {

        // availability is checked on each call, and the result is a new unmodifiable set, so
        // callers cannot change the registry through it.
        Set<String> names = new HashSet<>(registeredConfigs.size());
        for (MediationConfig config : registeredConfigs) {
            if (config != null && config.available()) {
                names.add(config.name());
            }
        }
        return Collections.unmodifiableSet(names);
    }

}
