/*
 * Holds a placement's refresh interval, delay interval and native video flag. PlaceSettingsBuilder
 * reads them from JSON, treating -1 as absent. Its build() fills in defaults: -1 for refresh, 0
 * for delay and false for native video.
 */
package com.belbelix.sdk.network.parsers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

public class PlaceSettings {

  public final int refreshInterval;

  public final int delayInterval;

  public final boolean nativeVideoAllowed;

  public PlaceSettings(int refreshInterval, int delayInterval, boolean nativeVideoAllowed) {
    this.refreshInterval = refreshInterval;
    this.delayInterval = delayInterval;
    this.nativeVideoAllowed = nativeVideoAllowed;
  }

  public static class PlaceSettingsBuilder {

    @Nullable private Integer refreshInterval;

    @Nullable private Integer delayInterval;

    @Nullable private Boolean nativeVideoAllowed;

    public PlaceSettingsBuilder() {
      // empty constructor
    }

    /**
     * optInt gives -1 both for a missing key and for an explicit -1, so either leaves the field
     * unset; {"refreshInterval":30} gives refresh 30 and, once built, delay 0. nativeVideoAllowed
     * is always set here, false when missing.
     */
    public PlaceSettingsBuilder(@NonNull final JSONObject jsonData) {
      if (jsonData.optInt("refreshInterval", -1) != -1) {
        refreshInterval = jsonData.optInt("refreshInterval");
      }
      if (jsonData.optInt("delayInterval", -1) != -1) {
        delayInterval = jsonData.optInt("delayInterval");
      }
      nativeVideoAllowed = jsonData.optBoolean("nativeVideoAllowed");
    }

    public PlaceSettings build() {
      if (refreshInterval == null) {
        refreshInterval = -1;
      }
      if (delayInterval == null) {
        delayInterval = 0;
      }
      if (nativeVideoAllowed == null) {
        nativeVideoAllowed = false;
      }
      return new PlaceSettings(refreshInterval, delayInterval, nativeVideoAllowed);
    }
  }
}
