/*
 * Shows a conversation, looked up by the id in the intent, as its title over one "sender: text"
 * line per message read from the database. The API comes from the application through
 * TextScreen.api.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.Conversation;
import com.gartabex.data.Message;
import com.gartabex.npi.GartaBexAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-to-one conversation: its title and its messages, one line each ("sender: text").
 */
public class ConversationActivity extends Activity {

    public static final String BUNDLE_CONVERSATION_ID = "com.gartabex.android.activity.BUNDLE_CONVERSATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String conversationId = getIntent().getStringExtra(BUNDLE_CONVERSATION_ID);
        GartaBexAPI gartaBexAPI = TextScreen.api(this);
        Conversation conversation = null;
        List<String> lines = new ArrayList<String>();
        // All three conditions must hold before any lookup. Otherwise the screen shows no lines,
        // and the title is built from a null conversation with the unknown-contact string passed
        // as fallback.
        if (conversationId != null && gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn()) {
            conversation = gartaBexAPI.getMessageService().findConversationById(conversationId);
            List<Message> messages = gartaBexAPI.getDatabaseWrapper().getMessages(conversationId,
                    gartaBexAPI.getUserService().getLoggedInUser(), gartaBexAPI.getContactsService(), false);
            if (messages != null) {
                for (Message message : messages) {
                    // A message without an author or content still gets a line, with that part
                    // left empty. Example: ": hello" for a message with no author.
                    String sender = message.getAuthor() != null ? message.getAuthor().getDisplayString() : "";
                    String text = message.getContent() != null ? message.getContent().getText() : "";
                    lines.add(sender + ": " + text);
                }
            }
        }
        TextScreen.show(this, TextUtil.getConversationTitle(conversation, getString(R.string.unknown_contact)), lines);
    }
}
