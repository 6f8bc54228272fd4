/*
 * Call-log entry for a voice mail. Its fields are fixed at construction except the read flag,
 * which has a setter. The voice mail id serves as both the call id and the voicemail URL, so two
 * entries for the same voice mail share one call id.
 */
package com.gartabex.data.impl;

import com.gartabex.data.VoiceMailCallLog;

/**
 * A voice mail left in a conversation. The voice mail id is where its audio is fetched from.
 */
public class VoiceMailCallLogImpl implements VoiceMailCallLog {

    private final String conversationId;

    private final CallType callType;

    private final long timestamp;

    private final String assetType;

    private final String mimeType;

    private final String voiceMailId;

    private final String transcription;

    public VoiceMailCallLogImpl(String conversationId, CallType callType, long timestamp, String assetType,
                                String mimeType, String voiceMailId, String transcription) {
        this.conversationId = conversationId;
        this.callType = callType;
        this.timestamp = timestamp;
        this.assetType = assetType;
        this.mimeType = mimeType;
        this.voiceMailId = voiceMailId;
        this.transcription = transcription;
    }

    /**
     * Starts false, so an entry stays unread until setRead(true) is called.
     */
    private boolean read;

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public CallType getCallType() {
        return callType;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public boolean isRead() {
        return read;
    }

    /**
     * Same value as getVoicemailUrl; voice mails have no separate call id.
     */
    @Override
    public String getCallId() {
        return voiceMailId;
    }

    @Override
    public String getVoicemailUrl() {
        return voiceMailId;
    }
}
