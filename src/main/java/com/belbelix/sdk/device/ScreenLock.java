/*
 * Reports whether the device is protected by a lock screen, using a checker chosen at class load
 * by API level. From API 23 it asks KeyguardManager; earlier releases read a secure setting. The
 * result is a Boolean that can be null on the legacy path, so callers must handle three states.
 */
package com.belbelix.sdk.device;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

@SuppressWarnings("AccessStaticViaInstance")
public final class ScreenLock {

  @NonNull
  private static ScreenLockChecker checker;

  /**
   * Checks if the device is protected by some sort of lock screen.
   *
   * @param context application context.
   * @return the value of the state of the lock screen.
   */
  @Nullable
  public static Boolean isScreenLockEnabled(@NonNull final Context context) {
    return checker.isScreenLockEnabled(context);
  }

  private interface ScreenLockChecker {
    @Nullable
    Boolean isScreenLockEnabled(@NonNull final Context context);
  }

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      checker = new ModernScreenLockChecker();
    } else {
      checker = new LegacyScreenLockChecker();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  private static final class ModernScreenLockChecker
      implements ScreenLockChecker {

    @Nullable
    @Override
    public Boolean isScreenLockEnabled(@NonNull final Context context) {
      final KeyguardManager keyguardManager = (KeyguardManager) context
          .getSystemService(Context.KEYGUARD_SERVICE);
      // isDeviceSecure is true when a PIN, pattern or password is set. This branch never returns
      // null.
      return keyguardManager.isDeviceSecure();
    }

  }

  private static final class LegacyScreenLockChecker
      implements ScreenLockChecker {
    @Nullable
    @Override
    public Boolean isScreenLockEnabled(@NonNull final Context context) {
      try {
        // Only a stored value of exactly 1 counts as enabled. A missing setting throws and yields
        // null rather than false.
        return Settings.Secure.getInt(context.getContentResolver(), "lock_pattern_autolock") == 1;
      } catch (SettingNotFoundException e) {
        return null;
      }
    }
  }

}
