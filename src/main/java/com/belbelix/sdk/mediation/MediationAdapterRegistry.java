package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide registry of the mediation networks' configs, by network name.
 */
public final class MediationAdapterRegistry {

    @NonNull
    private static final Map<String, MediationConfig> CONFIGS = new ConcurrentHashMap<>();

    private MediationAdapterRegistry() {
    }

    /**
     * A config added again under the same name replaces the earlier one.
     */
    public static void add(@NonNull MediationConfig config) {
        CONFIGS.put(config.name(), config);
    }

    @NonNull
    public static MediationConfig get(@NonNull String name) throws InvalidConfigurationException {
        final MediationConfig config = CONFIGS.get(name);
        if (config == null) {
            throw new InvalidConfigurationException("Mediation adapter [" + name + "] is not registered");
        }
        return config;
    }

    /**
     * Instantiates the named class through its no-argument constructor.
     *
     * @throws Exception when the class is missing, is not a {@code type} or can't be instantiated
     */
    @NonNull
    public static <T> T create(@NonNull String className, @NonNull Class<T> type) throws Exception {
        return Class.forName(className).asSubclass(type).newInstance();
    }
}
