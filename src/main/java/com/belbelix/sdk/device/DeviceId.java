package com.belbelix.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Class that retrieves device identifier.<br />
 * Device Identifier can be one of : Google Advertising ID, ANDROID ID, internal app ID.
 */
public class DeviceId {

  private static final String INTERNAL_ID = "INTERNAL_ID";

  private static final String ANDROID_ID = "ANDROID_ID";

  private static final String GAID = "GAID";

  @SuppressWarnings("UnusedDeclaration")
  public final @NonNull String id;

  public final @NonNull String type;

  /**
   * Empty until an ANDROID_ID has been hashed once. After that the same value is returned for the
   * life of the process.
   */
  @NonNull
  private static String cachedHashDeviceId = "";

  /**
   * Internal use only. Do not instantiate it.
   */
  DeviceId(@NonNull String id, @NonNull String type) {
    this.id = id;
    this.type = type;
  }

  /**
   * Get advertising ID.
   * If it cannot grab it, it returns null.
   *
   * @param context the context.
   * @return the advertising id.
   */
  @SuppressWarnings("WeakerAccess")
  static @Nullable String getAdvertisingId(@NonNull Context context) {
    // Returns null when the advertising ID cannot be read; from() treats null and empty alike.
    return new AdvertisingIdInfoRetriever(context).getAdvertisingId();
  }

  /**
   * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, or an empty string if MD5 is
   * unavailable.
   */
  @NonNull
  private static String md5(@NonNull String string) {
    try {
      final MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(string.getBytes(Charset.forName("UTF-8")));
      final byte[] messageDigest = digest.digest();

      final StringBuilder sb = new StringBuilder();
      for (byte aMessageDigest : messageDigest) {
        // Masking with 0xFF turns a signed byte into 0..255, so -1 becomes "ff" rather than
        // "ffffffff".
        final StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
        while (h.length() < 2) h.insert(0, '0');
        // Bytes below 16 were padded to two digits above, so 0x0A appends "0a" and every byte adds
        // exactly two characters.
        sb.append(h);
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      Logger.error(e.getMessage());
    }
    return "";
  }

  /**
   * Creates a random UUID on first use and stores it, so later calls in this app return the same
   * ID. apply() writes to disk asynchronously.
   */
  @NonNull
  static String getInternalId(@NonNull Context context) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    String id = preferences.getString("com.belbelix.sdk.android", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("com.belbelix.sdk.android", id).apply();
    }
    return id;
  }

  /**
   * Generates {@link DeviceId} object based on what is available in the given context.<br/>
   * Depending on available resources, device identifier, can be one of : Google Advertising ID, ANDROID ID, internal app ID.
   *
   * @param context application context
   * @return device identifier
   */
  @SuppressLint("HardwareIds")
  public static @NonNull DeviceId from(Context context) {
    // Without a context nothing can be stored, so each call here yields a new random ID.
    if (context == null) {
      return new DeviceId(UUID.randomUUID().toString(), INTERNAL_ID);
    }
    // Sources are tried in a fixed order: advertising ID, then ANDROID_ID, then the stored
    // internal ID. The first non-empty one wins.
    String deviceId = getAdvertisingId(context);

    if (!TextUtils.isEmpty(deviceId)) {
      return new DeviceId(deviceId, GAID);
    }

    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    if (!TextUtils.isEmpty(deviceId)) {
      return new DeviceId(deviceId, ANDROID_ID);
    }

    return new DeviceId(getInternalId(context), INTERNAL_ID);
  }

  /**
   * Fetches Android ID hash device ID
   *
   * @param context application context
   * @return android hashed device id
   */
  @SuppressLint("HardwareIds")
  public static @NonNull String getHashDeviceId(@NonNull Context context) {
    // An empty ANDROID_ID leaves the cache empty, so the next call reads the setting again.
    if (TextUtils.isEmpty(cachedHashDeviceId)) {
      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

      if (!TextUtils.isEmpty(deviceId)) {
        cachedHashDeviceId = md5(deviceId).toUpperCase(Locale.getDefault());
      }
    }

    return cachedHashDeviceId;
  }
}
