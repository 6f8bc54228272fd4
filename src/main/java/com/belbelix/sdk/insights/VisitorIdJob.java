package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.UUID;

/**
 * Makes sure this install has a visitor id: a random UUID made once and kept in the insights
 * preferences. The signal uploads carry it.
 */
class VisitorIdJob implements Runnable {

    @NonNull
    private final Context context;

    VisitorIdJob(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    static String getVisitorId(@NonNull Context context) {
        return PreferenceStore.getPreferences(context).getString("visitorId", null);
    }

    @Override
    public void run() {
        final SharedPreferences preferences = PreferenceStore.getPreferences(context);
        if (!preferences.contains("visitorId")) {
            preferences.edit().putString("visitorId", UUID.randomUUID().toString()).apply();
        }
    }
}
