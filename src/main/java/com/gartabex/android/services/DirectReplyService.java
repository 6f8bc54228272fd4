package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

/**
 * Sends the reply typed inline into a message notification (API 24 and later).
 */
public class DirectReplyService extends IntentService {

    public static final String CONVERSATION_ID = "com.gartabex.android.services.CONVERSATION_ID";
    /**
     * The RemoteInput result key of NotificationHandler's inline reply action.
     */
    public static final String KEY_TEXT_REPLY = "key_text_reply";

    public DirectReplyService() {
        super(DirectReplyService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            Replies.send(Replies.api(this), intent.getStringExtra(CONVERSATION_ID), results.getCharSequence(KEY_TEXT_REPLY));
        }
    }
}
