/*
 * Reports the location mode as "high", "sensorsOnly" or "batterySaving", or null when location is
 * off or the mode cannot be read. A provider is chosen once by API level. From API 19 it reads the
 * LOCATION_MODE setting; before that it infers the mode from the list of allowed providers. The
 * public method only delegates.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;

public final class LocationMode {

  private static @NonNull LocationModeProvider provider;

  private interface LocationModeProvider {

    @Nullable
    String getLocationMode(final Context context);

  }

  static {
    if (Build.VERSION.SDK_INT >= 19) {
      provider = new ModernLocationModeProvider();
    } else {
      provider = new LegacyLocationModeProvider();
    }
  }

  @RequiresApi(api = 19)
  private static final class ModernLocationModeProvider
      implements LocationModeProvider {

    @Nullable
    @Override
    public String getLocationMode(@NonNull Context context) {
      try {
        // getInt without a default throws SettingNotFoundException when the setting is absent, and
        // that becomes null below. LOCATION_MODE_OFF and any other unlisted value also map to
        // null.
        final int locationMode = Settings.Secure.getInt(
            context.getContentResolver(),
            Settings.Secure.LOCATION_MODE);

        if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
          return "high";
        } else if (locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {
          return "sensorsOnly";
        } else if (locationMode == Settings.Secure.LOCATION_MODE_BATTERY_SAVING) {
          return "batterySaving";
        } else {
          return null;
        }
      } catch (Settings.SettingNotFoundException e) {
        return null;
      }
    }

  }

  private static final class LegacyLocationModeProvider
      implements LocationModeProvider {

    @Nullable
    @Override
    public String getLocationMode(@NonNull Context context) {
      @SuppressWarnings("deprecation")
      final String locationProviders = Settings.Secure.getString(
          context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

      // The setting is a comma-separated list of provider names, matched by substring. For
      // example, "gps,network" gives "high", "gps" gives "sensorsOnly" and "network" gives
      // "batterySaving". A null or empty list gives null.
      if (TextUtils.isEmpty(locationProviders)) {
        return null;
      } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)
          && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
        return "high";
      } else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
        return "sensorsOnly";
      } else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
        return "batterySaving";
      } else {
        return null;
      }
    }

  }

  @Nullable
  public static String getLocationMode(@NonNull Context context) {
    return provider.getLocationMode(context);
  }

}
