package com.gartabex.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.gartabex.data.GartaBexCall;

/**
 * Receives the calling service's events on the looper it is created with. The calling service
 * calls callStateChanged on any thread; onCallStateChanged runs on the looper with the state the
 * call had when it was posted.
 */
public abstract class BaseCallingServiceHandler extends Handler {

    /**
     * what of a message whose obj is the call and arg1 the ordinal of its new state.
     */
    public static final int MESSAGE_CALL_STATE_CHANGED = 1;

    /**
     * what of a message whose arg1 is one of CallingService's error codes (setup or make call).
     */
    public static final int MESSAGE_CALLING_ERROR = 2;

    public BaseCallingServiceHandler(Looper looper) {
        super(looper);
    }

    public void callStateChanged(GartaBexCall call) {
        obtainMessage(MESSAGE_CALL_STATE_CHANGED, call.getCallState().ordinal(), 0, call).sendToTarget();
    }

    public void callingError(int errorCode) {
        obtainMessage(MESSAGE_CALLING_ERROR, errorCode, 0).sendToTarget();
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == MESSAGE_CALL_STATE_CHANGED) {
            onCallStateChanged((GartaBexCall) message.obj, GartaBexCall.CallState.values()[message.arg1]);
        } else if (message.what == MESSAGE_CALLING_ERROR) {
            onCallingError(message.arg1);
        }
    }

    protected abstract void onCallStateChanged(GartaBexCall call, GartaBexCall.CallState state);

    /**
     * A setup or make-call error (CallingService.ERROR_SETUP_..., MAKE_CALL_ERROR_...); ignored
     * unless a handler wants it.
     */
    protected void onCallingError(int errorCode) {
    }
}
