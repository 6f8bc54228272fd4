/*
 * Gathers facts about the device and its environment: app version, screen size, network type and
 * carrier, orientation, location, locale and the WebView user agent. Each method is a static query
 * on the Context it is given, with branches chosen by API level or by granted permission.
 * getNetworkType and getLocation check permissions first and return UNKNOWN or null when they are
 * missing. The only shared state is the userAgent field, written on the main thread inside
 * fetchUserAgent and read back on the calling thread.
 */
package com.belbelix.sdk.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.CarrierId;
import com.belbelix.sdk.network.DoublePair;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Provides utility methods for valid device parameters
 */
public class DeviceUtils {

  /**
   * Starts as the empty string and keeps whatever the last successful WebView read stored. A
   * fetchUserAgent call that fails or times out therefore returns an earlier result, or the empty
   * string if there is none.
   */
  @Nullable
  private static String userAgent = "";

  private DeviceUtils() {
    // Prevent instantiation of the class
  }

  /**
   * Returns the current Android app version name
   * @param context Application context
   * @return the current Android app version name
   */
  public static @Nullable String getAppVersion(@NonNull Context context) {
    // An unknown package name gives null, and so does a null PackageInfo.
    try {
      final PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      if (packageInfo != null) {
        return packageInfo.versionName;
      }
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
    return null;
  }

  /**
   * Returns height and width dimensions of the active screen
   * @param context Application context
   * @return a Point object with the dimensions.
   */
  public static @NonNull Point getDisplaySize(@NonNull Context context) {
    // API 17 and later report the real display size, including system decorations. API 13 to 16
    // use getSize, which excludes them. Older releases use the deprecated width and height
    // getters.
    final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (Build.VERSION.SDK_INT >= 17) {
      return getRealDisplaySize(display);
    } else if (Build.VERSION.SDK_INT >= 13) {
      return getDisplaySizeApi13(display);
    } else {
      return getLegacyDisplaySize(display);
    }
  }

  /**
   * Returns the active network type of the device.
   * @param context Application context.
   * @return the active network type {@link NetworkType}.
   */
  public static @NonNull NetworkType getNetworkType(@NonNull Context context) {
    // Without ACCESS_NETWORK_STATE the connectivity service is not queried at all.
    if (!hasPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
      return NetworkType.UNKNOWN;
    }

    final NetworkInfo networkInfo = ((ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE))
        .getActiveNetworkInfo();

    // No active network gives UNKNOWN. Any type other than Wi-Fi or mobile also gives UNKNOWN.
    if (networkInfo == null) {
      return NetworkType.UNKNOWN;
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      return NetworkType.WIFI;
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
      // For a mobile connection, the radio technology decides the generation.
      return getMobileNetworkType(context);
    } else {
      return NetworkType.UNKNOWN;
    }
  }

  /**
   * Returns the country code and network code of the current network operator.
   * @param context Application context.
   * @return CarrierId object with the carrier data.
   */
  @Nullable
  public static CarrierId getMobileNetworkOperatorParams(@NonNull Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // The operator string is the country code followed by the network code, and the first three
    // characters are taken as the country code. For example, 12345 splits into 123 and 45. An
    // IllegalArgumentException raised while building the CarrierId is logged and turned into null.
    final String numericOperator = telephonyManager.getNetworkOperator();
    if(!TextUtils.isEmpty(numericOperator)){
      try {
        return new CarrierId(numericOperator.substring(0, 3),
            numericOperator.substring(3));
      } catch (IllegalArgumentException e) {
        Logger.error("In carrier field got wrong params", e);
        return null;
      }
    }else{
      // A null or empty operator string gives null.
      return null;
    }
  }

  /**
   * Returns the device orientation.
   * @param context Application context.
   * @return the device orientation {@link ScreenOrientation}.
   */
  public static @NonNull ScreenOrientation getScreenOrientation(@NonNull Context context) {
    final Configuration configuration = context.getResources().getConfiguration();
    // Any configuration value other than landscape or portrait maps to UNKNOWN.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return ScreenOrientation.LANDSCAPE;
    } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      return ScreenOrientation.PORTRAIT;
    } else {
      return ScreenOrientation.UNKNOWN;
    }
  }

  /**
   * Returns the location visitor coordinates.
   * @param context Application context.
   * @return the visitor coordinates {@link DoublePair}.
   */
  public static @NonNull DoublePair getVisitorDetectedLocation(@NonNull Context context) {
    // When no location is available, the pair is returned as constructed, and this method sets
    // neither field.
    final DoublePair doublePair = new DoublePair();
    final Location location = getLocation(context);
    if (location != null) {
      doublePair.first = location.getLatitude();
      doublePair.second = location.getLongitude();
    }
    return doublePair;
  }

  /**
   * Returns locale info for the current configuration.
   *
   * @param context application context.
   * @return instance of {@link LocaleInfo}.
   */
  @NonNull
  static LocaleInfo getLocaleInfo(@NonNull Context context) {
    final Configuration configuration = context.getResources().getConfiguration();

    // A missing configuration or locale gives both fields null. LocaleInfo also drops any value
    // that is not two letters.
    if (configuration == null || configuration.locale == null) {
      return new LocaleInfo(null, null);
    }

    return new LocaleInfo(configuration.locale.getCountry(), configuration.locale.getLanguage());
  }

  /**
   * Fetches the user agent of the device.
   *
   * @param context Application context
   * @return the user agent
   */
  @Nullable
  static String fetchUserAgent(Context context) {
    // The WebView is created on the main looper while the caller waits up to 3 seconds on a latch.
    // Call this off the main thread: there, the posted Runnable cannot run until this method
    // returns, so the wait lasts the full timeout and the stored value is returned.
    final CountDownLatch latch = new CountDownLatch(1);
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        try {
          userAgent = new WebView(context).getSettings().getUserAgentString();
        } catch (Throwable e) {
          Logger.error(e.getMessage(), e);
        } finally {
          // Counting down in finally ends the wait at once even when creating the WebView throws,
          // instead of letting it run the full timeout.
          latch.countDown();
        }
      }
    });

    try {
      // The timeout result is ignored. After a timeout the Runnable may still write userAgent
      // later, so this call returns the value stored at that moment.
      latch.await(3, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Logger.error(e.getMessage(), e);
    }

    return userAgent;
  }

  @SuppressLint("MissingPermission")
  public static @Nullable Location getLocation(@NonNull Context context) {
    // Each flag is true when its permission is granted to the caller or to this app.
    final boolean isFineLocationPermissionRequired =
        hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    final boolean isCoarseLocationPermissionRequired =
        hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

    if (isFineLocationPermissionRequired || isCoarseLocationPermissionRequired) {
      final LocationManager manager = (LocationManager) context
          .getSystemService(Context.LOCATION_SERVICE);
      if (manager != null) {
        // Fine permission with GPS enabled wins. Otherwise the network provider is tried, but only
        // when coarse permission is granted. With fine permission alone and GPS off, null is
        // returned. getLastKnownLocation may itself return null.
        if (isFineLocationPermissionRequired &&
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
          return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (isCoarseLocationPermissionRequired &&
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
          return manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
      }
    }
    return null;
  }

  private static boolean hasPermission(@NonNull Context context,
                                       @NonNull String permission) {
    // checkCallingOrSelfPermission checks the process calling through IPC if there is one, and
    // otherwise this app.
    if (context.checkCallingOrSelfPermission(permission) ==
        PackageManager.PERMISSION_GRANTED) {
      return true;
    }

    return false;
  }

  @TargetApi(13)
  private static @NonNull Point getDisplaySizeApi13(@NonNull Display display) {
    final Point point = new Point();
    display.getSize(point);
    return point;
  }

  @TargetApi(17)
  private static @NonNull Point getRealDisplaySize(@NonNull Display display) {
    final Point point = new Point();
    display.getRealSize(point);
    return point;
  }

  private static @NonNull Point getLegacyDisplaySize(@NonNull Display display) {
    return new Point(display.getWidth(), display.getHeight());
  }

  private static @NonNull NetworkType getMobileNetworkType(@NonNull Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    // Codes not listed here, including newer radio types, fall through to UNKNOWN.
    switch (telephonyManager.getNetworkType()) {
      case TelephonyManager.NETWORK_TYPE_GPRS:
      case TelephonyManager.NETWORK_TYPE_EDGE:
      case TelephonyManager.NETWORK_TYPE_CDMA:
      case TelephonyManager.NETWORK_TYPE_1xRTT:
      case TelephonyManager.NETWORK_TYPE_EHRPD:
        return NetworkType.MOBILE_2G;
      case TelephonyManager.NETWORK_TYPE_UMTS:
      case TelephonyManager.NETWORK_TYPE_EVDO_0:
      case TelephonyManager.NETWORK_TYPE_EVDO_A:
      case TelephonyManager.NETWORK_TYPE_HSDPA:
      case TelephonyManager.NETWORK_TYPE_HSPA:
      case TelephonyManager.NETWORK_TYPE_HSUPA:
      case TelephonyManager.NETWORK_TYPE_EVDO_B:
      case TelephonyManager.NETWORK_TYPE_HSPAP:
        return NetworkType.MOBILE_3G;
      case TelephonyManager.NETWORK_TYPE_LTE:
        return NetworkType.MOBILE_4G;
      case TelephonyManager.NETWORK_TYPE_UNKNOWN:
      case 11: // NETWORK_TYPE_IDEN
      default:
        return NetworkType.UNKNOWN;
    }
  }

  /**
   * Values returned by getNetworkType. UNKNOWN also covers a missing permission and the absence of
   * an active network.
   */
  public enum NetworkType {
    WIFI, MOBILE_2G, MOBILE_3G, MOBILE_4G, UNKNOWN,
  }

  public enum ScreenOrientation {
    LANDSCAPE, PORTRAIT, UNKNOWN,
  }

}
