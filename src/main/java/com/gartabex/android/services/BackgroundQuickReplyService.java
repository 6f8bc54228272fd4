/*
 * onHandleIntent reads the conversation id from the intent, looks the conversation up only to pick
 * which screen opens, starts that screen with the id, then clears the message notification through
 * the handler.
 */
package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;

import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;

/**
 * The Reply action of a message notification without inline reply: opens the conversation the
 * message came in, to answer there, and takes the message notification down.
 */
public class BackgroundQuickReplyService extends IntentService {

    public BackgroundQuickReplyService() {
        super(BackgroundQuickReplyService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String conversationId = intent.getStringExtra(NotificationHandler.CONVERSATION_ID_INTENT_KEY);
        GartaBexAPI gartaBexAPI = Replies.api(this);
        // Without an id or API there is nothing to open, and the notification is not cleared
        // either.
        if (conversationId == null || gartaBexAPI == null) {
            return;
        }
        Conversation conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
        // Only a found group conversation opens the group screen; an id with no conversation still
        // opens ConversationActivity with it.
        Intent launchIntent = new Intent(this, conversation != null && conversation.getType() == Conversation.TYPE_MULTICONVERSATION
                ? GroupConversationActivity.class : ConversationActivity.class);
        launchIntent.putExtra(ConversationActivity.BUNDLE_CONVERSATION_ID, conversationId);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP drops any
        // activities above an existing instance of the screen.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        gartaBexAPI.getNotificationHandler().clearTextNotification();
    }
}
