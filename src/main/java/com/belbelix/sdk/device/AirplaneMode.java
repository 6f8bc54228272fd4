/*
 * Reports whether airplane mode is on by reading the system setting through one of two readers. A
 * static initializer picks the reader once, by API level, before the first call, and the public
 * static method only delegates to it.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

@SuppressWarnings("AccessStaticViaInstance")
public final class AirplaneMode {

  private static @NonNull AirplaneModeReader reader;

  private interface AirplaneModeReader {

    public boolean isAirplaneModeOn(@NonNull Context context);

  }

  static {
    // From API 17 the airplane-mode setting is read from Settings.Global, and on older releases
    // from Settings.System.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      reader = new GlobalAirplaneModeReader();
    } else {
      reader = new LegacyAirplaneModeReader();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
  private static final class GlobalAirplaneModeReader
      implements AirplaneModeReader {

    @Override
    public boolean isAirplaneModeOn(@NonNull final Context context) {
      // A missing setting falls back to 0 and reads as off. Any nonzero value counts as on.
      return Settings.Global.getInt(
          context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

  }

  private static final class LegacyAirplaneModeReader
      implements AirplaneModeReader {

    @Override
    public boolean isAirplaneModeOn(@NonNull final Context context) {
      return Settings.System.getInt(
          context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

  }

  public static boolean isAirplaneModeOn(@NonNull final Context context) {
    return reader.isAirplaneModeOn(context);
  }

}
