/*
 * Immutable call-history entry: every field is final and set by the single constructor, so each
 * getter returns what was passed in when the entry was built.
 */
package com.gartabex.data.impl;

import com.gartabex.data.CallLog;

/**
 * A call in the call history: its id, conversation, type, start time and whether it was seen.
 */
public class CallLogImpl implements CallLog {

    private final String callId;

    private final String conversationId;

    private final CallType callType;

    private final long timestamp;

    /**
     * The read flag is fixed at construction, so marking the call as seen means building a new
     * instance; VoiceMailCallLogImpl instead has a setter for it.
     */
    private final boolean read;

    public CallLogImpl(String callId, String conversationId, CallType callType, long timestamp, boolean read) {
        this.callId = callId;
        this.conversationId = conversationId;
        this.callType = callType;
        this.timestamp = timestamp;
        this.read = read;
    }

    @Override
    public String getCallId() {
        return callId;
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
}
