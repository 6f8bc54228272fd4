/*
 * Records, per named preferences file, when each transaction ID was last seen and reports whether
 * that time falls within the last capHours hours. The one shared instance maps file names to
 * opened SharedPreferences, so openPrefs must run for a name before clearPrefs, recordTimestamp or
 * isCapped look it up.
 */
package com.appnext.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * A generic singleton that manages read/write to prefs
 */
public class CapCache {

    private static CapCache instance = null;
    private int capHours = 24;
    private HashMap<String, SharedPreferences> prefsByName;


    private CapCache() {
        prefsByName = new HashMap<>();
    }

    public static CapCache getInstance() {
        if (null == instance) {
            instance = new CapCache();
        }
        return instance;
    }

    public void clearPrefs(String filename) {
        prefsByName.get(filename).edit().clear().apply();
    }

    public void setCapHours(int capHours) {
        this.capHours = capHours;
    }

    public void openPrefs(Context context, String filename) {
        if (!prefsByName.containsKey(filename)) {
            // The prefix keeps these files apart from other preference files the app opens.
            prefsByName.put(filename, context.getSharedPreferences("apnxt_cap" + filename, Context.MODE_PRIVATE));
        }
    }

    public void recordTimestamp(String transID, String filename) {
        SharedPreferences pref = prefsByName.get(filename);
        pref.edit().putLong(transID, System.currentTimeMillis()).apply();
    }

    public boolean isCapped(String transID, String filename) {
        SharedPreferences pref = prefsByName.get(filename);
        long timestamp = pref.getLong(transID, -1);
        // Example with capHours 24: the window is 86,400,000 ms, so an ID recorded at time T stays
        // capped while now is at most T plus 86,400,000; -1 means never recorded.
        if (timestamp != -1 && System.currentTimeMillis() - 1000 * 60 * 60 * capHours <= timestamp) {
            return true;
        } else {
            return false;
        }
    }

}
