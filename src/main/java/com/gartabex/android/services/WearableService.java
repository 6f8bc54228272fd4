package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

/**
 * Sends the voice reply a wearable or car gives to a message notification.
 */
public class WearableService extends IntentService {

    public static final String CONVERSATION_ID = "com.gartabex.android.services.CONVERSATION_ID";
    /**
     * The RemoteInput result key NotificationHandler's voice-reply actions use.
     */
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";

    public WearableService() {
        super(WearableService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            Replies.send(Replies.api(this), intent.getStringExtra(CONVERSATION_ID), results.getCharSequence(EXTRA_VOICE_REPLY));
        }
    }
}
