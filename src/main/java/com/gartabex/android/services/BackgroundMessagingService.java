/*
 * onHandleIntent reads the action and the list of message ids, and for each id looks up the
 * message through MessageService, then its conversation, and deletes or resends the message there.
 * The delivery-failure notification is cleared once, after the whole list.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.messaging.MessageService;
import com.gartabex.npi.GartaBexAPI;

import java.util.List;

/**
 * The Resend and Delete actions of the delivery-failure notification: resends or deletes each
 * message it lists, then takes the notification down.
 */
public class BackgroundMessagingService extends IntentService {

    public static final String ACTION_DELETE = "com.android.gartabex.DELETE";
    public static final String ACTION_RESEND = "com.android.gartabex.RESEND";
    public static final String EXTRA_LIST_MESSAGE_ID = "com.android.gartabex.EXTRA_LIST_MESSAGE_ID";

    public BackgroundMessagingService() {
        super(BackgroundMessagingService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GartaBexAPI gartaBexAPI = Replies.api(this);
        if (intent == null || gartaBexAPI == null) {
            return;
        }
        List<String> messageIds = intent.getStringArrayListExtra(EXTRA_LIST_MESSAGE_ID);
        boolean delete = ACTION_DELETE.equals(intent.getAction());
        // Any other action, or a missing list, leaves the notification in place; an empty list
        // still clears it.
        if (messageIds == null || !(delete || ACTION_RESEND.equals(intent.getAction()))) {
            return;
        }
        MessageService messageService = gartaBexAPI.getMessageService();
        for (String messageId : messageIds) {
            Message message = messageService.getMessageById(messageId);
            Conversation conversation = message == null ? null
                    : messageService.findConversationById(message.getConversationId());
            // An id whose message or conversation can't be found is skipped, and the rest of the
            // list is still handled.
            if (conversation == null) {
                continue;
            }
            if (delete) {
                messageService.deleteMessageFromConversation(conversation, message);
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                messageService.resendGroupMessage(conversation, message);
            } else {
                messageService.resendMessage(conversation, message);
            }
        }
        gartaBexAPI.getNotificationHandler().clearDeliveryFailureNotification();
    }
}
