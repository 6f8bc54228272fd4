/*
 * Gives every insights store the same private preferences file, opened through the application
 * context.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The preferences file every insights store shares.
 */
abstract class PreferenceStore {

    @NonNull
    static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences("belbelix_insights", Context.MODE_PRIVATE);
    }
}
