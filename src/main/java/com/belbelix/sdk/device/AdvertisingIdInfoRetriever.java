package com.belbelix.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id and its limit-tracking flag once, on first use. Without Play
 * services, or on the main thread, there is no id and tracking is not limited.
 */
public class AdvertisingIdInfoRetriever {

  @NonNull
  private final Context context;

  private boolean fetched;

  @Nullable
  private AdvertisingIdClient.Info info;

  public AdvertisingIdInfoRetriever(@NonNull Context context) {
    this.context = context;
  }

  @Nullable
  private synchronized AdvertisingIdClient.Info getInfo() {
    if (!fetched) {
      fetched = true;
      try {
        info = AdvertisingIdClient.getAdvertisingIdInfo(context);
      } catch (Exception e) {
        info = null;
      }
    }
    return info;
  }

  @Nullable
  @WorkerThread
  public String getAdvertisingId() {
    final AdvertisingIdClient.Info adInfo = getInfo();
    return adInfo == null ? null : adInfo.getId();
  }

  @WorkerThread
  public boolean isLimitAdTrackingEnabled() {
    final AdvertisingIdClient.Info adInfo = getInfo();
    return adInfo != null && adInfo.isLimitAdTrackingEnabled();
  }
}
