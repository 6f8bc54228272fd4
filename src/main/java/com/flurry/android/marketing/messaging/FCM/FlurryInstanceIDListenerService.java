/*
 * Receives Firebase instance ID token refreshes. It fetches the current token, logs it, gives it
 * to the registered messaging listener when one is set, and then passes it to MessagingHelper.
 */
package com.flurry.android.marketing.messaging.FCM;

import com.flurry.sdk.Logger;
import com.flurry.sdk.MarketingMessaging;
import com.flurry.sdk.MessagingHelper;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Class handles FCM token refresh for Flurry service, and passes the new token on.
 */
public final class FlurryInstanceIDListenerService extends FirebaseInstanceIdService {
  private static final String logTag = FlurryInstanceIDListenerService.class.getCanonicalName();

  @Override
  public final void onTokenRefresh() {
    String newToken = FirebaseInstanceId.getInstance().getToken();
    Logger.log(3, logTag, "FCMInstanceIDListenerService, refreshed token: " + newToken);
    // The listener is optional, and the token still reaches MessagingHelper when none is
    // registered.
    if (MarketingMessaging.getMessagingListener() != null) {
      MarketingMessaging.getMessagingListener().onTokenRefresh(newToken);
    }
    MessagingHelper.handleNewToken(newToken);
  }
}
