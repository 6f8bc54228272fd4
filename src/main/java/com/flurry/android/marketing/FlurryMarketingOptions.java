package com.flurry.android.marketing;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;

/**
 * Options of the marketing module. With auto integration the FCM token is taken from Firebase;
 * otherwise the app passes its own.
 */
public final class FlurryMarketingOptions {
  private final boolean autoIntegration;
  private final String token;
  private final FlurryMessagingListener listener;

  public FlurryMarketingOptions(boolean autoIntegration, String token,
      FlurryMessagingListener listener) {
    this.autoIntegration = autoIntegration;
    this.token = token;
    this.listener = listener;
  }

  public boolean isAutoIntegration() {
    return autoIntegration;
  }

  public String getToken() {
    return token;
  }

  public FlurryMessagingListener getFlurryMessagingListener() {
    return listener;
  }
}
