/*
 * onHandleIntent branches on the intent action and reads the notification id, UNKNOWN_NOTIFICATION
 * when the extra is absent. Mark-as-read first marks the conversation read for the logged-in
 * user's current persona, then takes the notification down. Any other action is ignored.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.data.Conversation;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.GartaBexAPI;

import java.util.Collections;

/**
 * Notification housekeeping: a notification swiped away (NOTIFICATION_CANCELLED_INTENT_ACTION)
 * resets what NotificationHandler stacked into it; "Mark as read" marks the conversation read
 * and takes the notification down.
 */
public class BackgroundNotificationService extends IntentService {

    public BackgroundNotificationService() {
        super(BackgroundNotificationService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GartaBexAPI gartaBexAPI = Replies.api(this);
        if (intent == null || gartaBexAPI == null) {
            return;
        }
        NotificationHandlerWrapper notificationHandler = gartaBexAPI.getNotificationHandler();
        int notificationId = intent.getIntExtra(NotificationHandler.NOTIFICATION_ID_INTENT_KEY, NotificationHandler.UNKNOWN_NOTIFICATION);
        // Message and missed-call ids each have their own reset; any other id, including a missing
        // one, goes to clearUnknownNotifications.
        if (NotificationHandler.NOTIFICATION_CANCELLED_INTENT_ACTION.equals(intent.getAction())) {
            if (notificationId == NotificationHandler.MESSAGE_NOTIFICATION) {
                notificationHandler.clearTextNotification();
            } else if (notificationId == NotificationHandler.MISSED_CALL) {
                notificationHandler.clearMissedNotifications();
            } else {
                notificationHandler.clearUnknownNotifications();
            }
        } else if (NotificationHandler.NOTIFICATION_MARK_AS_READ_INTENT_ACTION.equals(intent.getAction())) {
            String conversationId = intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY);
            Conversation conversation = conversationId == null ? null
                    : gartaBexAPI.getMessageService().findConversationById(conversationId);
            // Marking needs both a found conversation and a logged-in user; without them the
            // notification is still taken down below.
            if (conversation != null && gartaBexAPI.getUserService().isLoggedIn()) {
                gartaBexAPI.getMessageService().markConversationsRead(Collections.singletonList(conversation),
                        gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona(), true);
            }
            // The message notification is cleared through the handler, the same call a swipe uses;
            // any other id is cancelled directly through NotificationManagerCompat, bypassing the
            // handler.
            if (notificationId == NotificationHandler.MESSAGE_NOTIFICATION) {
                notificationHandler.clearTextNotification();
            } else {
                NotificationManagerCompat.from(this).cancel(notificationId);
            }
        }
    }
}
