package com.belbelix.sdk.device;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

/**
 * Facts about this device that the SDK sends with its requests. The device id and user agent are
 * read once; display size and locale are read on each call, as they change with the
 * configuration.
 */
public final class DeviceInfo {

  @NonNull
  public static final String manufacturer = Build.MANUFACTURER;

  @NonNull
  public static final String model = Build.MODEL;

  @NonNull
  public static final String osVersion = Build.VERSION.RELEASE;

  @Nullable
  private static DeviceInfo instance;

  @NonNull
  private final Context context;

  @Nullable
  private DeviceId deviceId;

  @Nullable
  private String userAgent;

  private DeviceInfo(@NonNull Context context) {
    this.context = context;
  }

  @NonNull
  public static synchronized DeviceInfo getInstance(@NonNull Context context) {
    if (instance == null) {
      instance = new DeviceInfo(context.getApplicationContext());
    }
    return instance;
  }

  @NonNull
  @WorkerThread
  public synchronized DeviceId getDeviceId() {
    if (deviceId == null) {
      deviceId = DeviceId.from(context);
    }
    return deviceId;
  }

  /**
   * Must not be called on the main thread (see {@link DeviceUtils#fetchUserAgent}); an empty
   * answer is asked again next time.
   */
  @Nullable
  @WorkerThread
  public String getUserAgent() {
    if (TextUtils.isEmpty(userAgent)) {
      userAgent = DeviceUtils.fetchUserAgent(context);
    }
    return userAgent;
  }

  @NonNull
  public Point getDisplaySize() {
    return DeviceUtils.getDisplaySize(context);
  }

  @NonNull
  public LocaleInfo getDeviceLocale() {
    return DeviceUtils.getLocaleInfo(context);
  }
}
