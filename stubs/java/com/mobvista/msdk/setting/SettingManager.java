package com.mobvista.msdk.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the MobVista SDK's setting store: the settings the SDK fetched, by app id. Nothing
 * in this tree fetches any, so none is found.
 */
public class SettingManager {
    private static final SettingManager INSTANCE = new SettingManager();
    private final Map<String, Setting> settings = new ConcurrentHashMap<>();

    public static SettingManager getInstance() {
        return INSTANCE;
    }

    public Setting getSettingByAppId(String appId) {
        return appId == null ? null : settings.get(appId);
    }
}
