/*
 * Collects marketing components and initialises them in one pass. initModules copies the pending
 * list and clears it under the lock, so each added component is initialised at most once, and
 * components added during the pass wait for the next call.
 */
package com.flurry.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the marketing components created by the app until FlurryAgent is built, then initialises
 * each once.
 */
public final class ModuleRegistry {
    private static final List<MarketingComponent> pending = new ArrayList<>();

    private ModuleRegistry() {
    }

    public static void addModule(MarketingComponent module) {
        synchronized (pending) {
            pending.add(module);
        }
    }

    public static void initModules(Context context) throws MarketingException {
        List<MarketingComponent> modules;
        synchronized (pending) {
            modules = new ArrayList<>(pending);
            pending.clear();
        }
        // Every component is tried even after one fails; only the first failure is rethrown and
        // later ones are dropped.
        MarketingException failure = null;
        for (MarketingComponent module : modules) {
            try {
                module.init(context);
            } catch (MarketingException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }
}
