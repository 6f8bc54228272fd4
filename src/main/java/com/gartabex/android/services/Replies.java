package com.gartabex.android.services;

import android.app.Service;
import android.text.TextUtils;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

/**
 * What the notification services share: the app's API and sending a reply typed into a
 * notification.
 */
final class Replies {

    private static final String TAG = Replies.class.getSimpleName();

    private Replies() {
    }

    static GartaBexAPI api(Service service) {
        return ((GartaBexApplication) service.getApplication()).getGartaBexAPI();
    }

    /**
     * Sends the text to the conversation (a group message in a group conversation) and takes the
     * message notification down. Returns false when there is nothing to send or nowhere to send
     * it.
     */
    static boolean send(GartaBexAPI gartaBexAPI, String conversationId, CharSequence reply) {
        if (gartaBexAPI == null || conversationId == null || TextUtils.isEmpty(reply)) {
            Logger.debug(TAG, "send: nothing to send to " + conversationId);
            return false;
        }
        Conversation conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
        if (conversation == null) {
            Logger.debug(TAG, "send: no conversation " + conversationId);
            return false;
        }
        if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
            gartaBexAPI.getMessageService().sendGroupMessage(conversation, reply.toString());
        } else {
            gartaBexAPI.getMessageService().sendMessage(conversation, reply.toString());
        }
        gartaBexAPI.getNotificationHandler().clearTextNotification();
        return true;
    }
}
