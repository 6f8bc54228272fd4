package com.appnext.base.utils;

import android.text.TextUtils;

import com.appnext.base.data.model.ActionConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses an action config: {"key": name, "service": name, "cycle_type": "interval", "cycle":
 * seconds, "repeat": true}.
 */
public class ConfigParser {
    private static final ConfigParser instance = new ConfigParser();

    public static ConfigParser getInstance() {
        return instance;
    }

    /** Null for no config; a config that is not JSON throws. */
    public ActionConfig parseConfig(String data) throws JSONException {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        JSONObject json = new JSONObject(data);
        return new ActionConfig(json.getString("key"), json.optString("service", null),
                json.optString("cycle_type", null), json.optLong("cycle"), json.optBoolean("repeat"), data);
    }
}
