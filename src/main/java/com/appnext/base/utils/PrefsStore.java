/*
 * Singleton over one private SharedPreferences file. init must run before any get or put, because
 * prefs stays null until then.
 */
package com.appnext.base.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's preferences (file "apnxt_base"): flags and last-run times of its operations. */
public class PrefsStore {
    private static final PrefsStore instance = new PrefsStore();
    private SharedPreferences prefs;

    public static PrefsStore getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("apnxt_base", Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // apply writes to disk in the background, so getLong sees the value at once even before it
        // is persisted.
        prefs.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
