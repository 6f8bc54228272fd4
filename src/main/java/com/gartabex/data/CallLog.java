/*
 * Declares a call-log entry: call id, conversation, type, time and read state.
 */
package com.gartabex.data;

public interface CallLog {

    enum CallType {
        MISSED
    }

    String getCallId();

    String getConversationId();

    CallType getCallType();

    long getTimestamp();

    boolean isRead();
}
