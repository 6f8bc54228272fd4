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

    /**
     * A new call has no state until the call stack reports its first one; it starts now.
     */
    public GartaBexCall(String otherPartyAddress, String displayString, boolean incomingCall) {
        this.otherPartyAddress = otherPartyAddress;
        this.displayString = displayString;
        this.incomingCall = incomingCall;
        this.startTime = System.currentTimeMillis();
    }

    public CallState getCallState() {
        return callState;
    }

    public void setCallState(CallState callState) {
        this.callState = callState;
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
