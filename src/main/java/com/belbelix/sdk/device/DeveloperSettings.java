/*
 * Reports whether the developer-options setting is enabled, using one of three readers chosen at
 * class load by API level. API 17 and later read Settings.Global, exactly API 16 reads
 * Settings.Secure, and anything older always answers false without reading a setting. The public
 * method only delegates to the chosen reader.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

@SuppressWarnings("AccessStaticViaInstance")
public final class DeveloperSettings {

  @NonNull
  private static DeveloperSettingsReader reader;

  /**
   * Determines whether development settings are enabled on the device.
   *
   * @param context application context.
   * @return true if development settings is enabled.
   */
  public static boolean isDevelopmentEnabled(@NonNull final Context context) {
    return reader.isDevelopmentEnabled(context);
  }

  private interface DeveloperSettingsReader {
    boolean isDevelopmentEnabled(@NonNull final Context context);
  }

  static {
    // The middle test uses == rather than >=, so it matches API 16 alone. Releases below that fall
    // through to the reader that always returns false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      reader = new GlobalDeveloperSettingsReader();
    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
      reader = new LegacyDeveloperSettingsReader();
    } else {
      reader = new NoDeveloperSettingsReader();
    }
  }

  private static final class NoDeveloperSettingsReader
      implements DeveloperSettingsReader {

    @Override
    public boolean isDevelopmentEnabled(@NonNull Context context) {
      // No setting is read here, so a false result cannot tell "disabled" apart from "not readable
      // on this release".
      return false;
    }

  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
  private static final class LegacyDeveloperSettingsReader
      implements DeveloperSettingsReader {

    @Override
    public boolean isDevelopmentEnabled(@NonNull final Context context) {
      // A missing setting falls back to 0 and so reads as disabled.
      return Settings.Secure.getInt(
          context.getContentResolver(),
          Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static final class GlobalDeveloperSettingsReader
      implements DeveloperSettingsReader {

    @Override
    public boolean isDevelopmentEnabled(@NonNull final Context context) {
      return Settings.Global.getInt(
          context.getContentResolver(),
          Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
    }

  }

}
