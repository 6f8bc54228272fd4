package com.solnelix.sdk;

import android.app.Application;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One initializer per application, holding the application id it was first initialized with.
 */
public class SolneLixInitializer {
    private static final Map<Application, SolneLixInitializer> instances = new WeakHashMap<>();

    private String applicationId;

    private SolneLixInitializer() {
    }

    public static synchronized SolneLixInitializer getInstance(Application application) {
        SolneLixInitializer instance = instances.get(application);
        if (instance == null) {
            instance = new SolneLixInitializer();
            instances.put(application, instance);
        }
        return instance;
    }

    /**
     * A second call keeps the first application id.
     */
    public synchronized void initialize(String applicationId) {
        if (this.applicationId == null) {
            this.applicationId = applicationId;
        }
    }

    public synchronized String getApplicationId() {
        return applicationId;
    }
}
