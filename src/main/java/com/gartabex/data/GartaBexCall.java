package com.gartabex.data;

/**
 * A call in progress or just ended.
 */
public class GartaBexCall {

    public enum CallState {
        INITIATING, INITIATED, INCOMING, CONNECTING, CONNECTED, TERMINATED
    }

    private CallState callState;

    private String otherPartyAddress;

    private String displayString;

    private long startTime;

    private boolean incomingCall;

    public CallState getCallState() {
        return callState;
    }

    public String getOtherPartyAddress() {
        return otherPartyAddress;
    }

    public String getDisplayString() {
        return displayString;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }
}
