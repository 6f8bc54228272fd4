package com.flurry.android.marketing.messaging;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;

/**
 * Listener to get call back responses for Flurry marketing messages. If the listener handles the
 * notification clicked action, then default action will not be triggered.
 */
public interface FlurryMessagingListener {
  /**
   * Called on receive of notification from server, whether or not the action has been handled
   * affect flows below
   *
   * @param msg incoming Flurry message
   * @return true if handled the action in this method
   */
  boolean onNotificationReceived(FlurryMessage msg);

  /**
   * Called on notification clicked action by user, whether or not the action has been handled
   * affect flows below
   * this method is called from main thread
   *
   * @param msg notification which has been clicked
   * @return true if handled the action in this method
   */
  boolean onNotificationClicked(FlurryMessage msg);

  /**
   * Callback function to get notification dismissed by user
   * this method is called from main thread
   *
   * @param msg notification which has been dismissed
   */
  void onNotificationCancelled(FlurryMessage msg);

  /**
   * Callback when new token is called from FCM
   *
   * @param token the new token to receive push messages
   */
  void onTokenRefresh(String token);
}
