package com.gartabex.data;

public interface CallLog {

    enum CallType {
        MISSED
    }

    String getCallId();
}
