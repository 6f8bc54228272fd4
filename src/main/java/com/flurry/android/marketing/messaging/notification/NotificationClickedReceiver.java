/*
 * Broadcast receiver for notification clicks: it parses the FlurryMessage from the intent and
 * offers it to the registered listener. If the listener does not claim it, the receiver starts the
 * click intent built from the message. The open is logged for every message that parses.
 */
package com.flurry.android.marketing.messaging.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.sdk.Logger;
import com.flurry.sdk.MarketingMessaging;
import com.flurry.sdk.MessagingHelper;
import com.flurry.sdk.RemoteMessageParser;

/**
 * Receiver to handle notification clicked event.
 */
public final class NotificationClickedReceiver extends BroadcastReceiver {
  public static final String NOTIFICATION_CLICKED_ACTION =
      "com.flurry.android.marketing.NOTIFICATION_CLICKED";
  public static final String kLogTag = NotificationClickedReceiver.class.getCanonicalName();

  @Override
  public final void onReceive(Context context, Intent intent) {
    FlurryMessage message = MessagingHelper.parseIntentMessage(intent);
    // Without a parsed message, nothing is delivered to the listener and nothing is logged.
    if (message == null) {
      Logger.log(kLogTag, "No flurry message receive in clicked receiver.");
      return;
    }

    FlurryMessagingListener listener = MarketingMessaging.getMessagingListener();
    boolean handledByClient = false;
    if (listener != null) {
      handledByClient = listener.onNotificationClicked(message);
    }
    if (!handledByClient) {
      // auto handle notification clicked action with push here:
      Intent clickIntent = RemoteMessageParser.createClickIntent(context, message);
      // NEW_TASK is needed because the activity is started from a receiver's context rather than
      // from an activity.
      clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(clickIntent);
    }

    // The open is logged even when the listener handled the click.
    MarketingMessaging.logPushOpened(message);
  }
}
