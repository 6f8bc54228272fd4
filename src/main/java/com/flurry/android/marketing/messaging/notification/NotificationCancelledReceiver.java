/*
 * Broadcast receiver for dismissed notifications: it reads the FlurryMessage parceled under the
 * "flurryMessage" extra, tells the registered listener, then logs the cancellation.
 */
package com.flurry.android.marketing.messaging.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.sdk.Logger;
import com.flurry.sdk.MarketingMessaging;

/**
 * Receiver to handle notification dismissed event.
 */
public final class NotificationCancelledReceiver extends BroadcastReceiver {
  public static final String NOTIFICATION_CANCELLED_ACTION =
      "com.flurry.android.marketing.NOTIFICATION_CANCELLED";
  public static final String kLogTag = NotificationCancelledReceiver.class.getCanonicalName();

  @Override
  public final void onReceive(Context context, Intent intent) {
    Bundle data = intent.getExtras();
    // The sender of this broadcast must attach the message under the key "flurryMessage", and the
    // cast expects a FlurryMessage there.
    FlurryMessage flurryMessage = (FlurryMessage) data.getParcelable("flurryMessage");

    Logger.log(3, kLogTag, "Notification has been dismissed, id: " + flurryMessage.getNotificationId());
    if (MarketingMessaging.getMessagingListener() != null) {
      MarketingMessaging.getMessagingListener().onNotificationCancelled(flurryMessage);
    }
    // The cancellation is logged whether or not a listener is registered.
    MarketingMessaging.logPushCanceled(flurryMessage);
  }
}
