/*
 * Persists one InsightsConfig in shared preferences under the "configuration" prefix: load
 * rebuilds it through ConfigBuilder defaults, and save writes every field.
 */
package com.belbelix.sdk.insights;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

class ConfigStorage extends PreferenceStore {

    @NonNull
    /*package*/ static InsightsConfig load(@NonNull Context context) {
        return new InsightsConfig.ConfigBuilder(getPreferences(context), "configuration").build();
    }

    /*package*/ static void save(@NonNull Context context, @NonNull InsightsConfig config) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        config.save(editor, "configuration");
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
