/*
 * Filters incoming Firebase messages down to Flurry pushes and parses each one into a
 * FlurryMessage. The registered listener gets the first chance to claim it. The SDK displays the
 * message itself only when the listener did not claim it and the app is in the background, and
 * every Flurry push is logged as received either way.
 */
package com.flurry.android.marketing.messaging.FCM;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.flurry.sdk.MarketingMessaging;
import com.flurry.sdk.MessagingHelper;
import com.flurry.sdk.RemoteMessageParser;
import com.flurry.sdk.TaskRunner;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Class handles messages from FCM, and process them further in Flurry SDK
 */
public final class FlurryMessageListenerService extends FirebaseMessagingService {
  private static final String logTag = FlurryMessageListenerService.class.getSimpleName();

  @Override
  public final void onMessageReceived(RemoteMessage remoteMessage) {
    if (!MessagingHelper.isFlurryPush(remoteMessage)) {
      // not a Flurry push, ignore it
      return;
    }

    FlurryMessage flurryMessage = RemoteMessageParser.parseRemoteMessage(remoteMessage);
    boolean needDisplay = !TaskRunner.isAppInForeground();
    boolean isHandledByClient = false;
    if (MarketingMessaging.getMessagingListener() != null) {
      isHandledByClient =
          MarketingMessaging.getMessagingListener().onNotificationReceived(flurryMessage);
    }

    // Example: with the app in the foreground and no listener, needDisplay is false, so nothing is
    // shown but the receipt is still logged.
    if (!isHandledByClient && needDisplay) {
      MessagingHelper.displayMessage(this, flurryMessage);
    }

    MarketingMessaging.logPushReceived(flurryMessage);
  }
}
