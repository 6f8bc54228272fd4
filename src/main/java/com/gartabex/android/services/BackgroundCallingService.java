package com.gartabex.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.gartabex.android.R;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.data.GartaBexCall;
import com.gartabex.npi.GartaBexAPI;

/**
 * The Accept and Decline actions of the ringing call notification. The action is the action's
 * label (incoming_call_accept_string or incoming_call_reject_string); the call is found by the
 * other party's address. Accepting answers and opens the call screen; declining declines the
 * call and takes the notification down.
 */
public class BackgroundCallingService extends IntentService {

    public static final String callActionIntentKey = "com.gartabex.android.services.CALL_ACTION";
    public static final String gartaBexCallIntentKey = "com.gartabex.android.services.CALL_ADDRESS";

    public BackgroundCallingService() {
        super(BackgroundCallingService.class.getSimpleName());
    }

    /**
     * The call is answered or declined on the main thread: the call's states (and the in-call
     * timer they start) must outlive this service's worker thread.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handle(intent);
            }
        });
    }

    private void handle(Intent intent) {
        GartaBexAPI gartaBexAPI = Replies.api(this);
        if (intent == null || gartaBexAPI == null) {
            return;
        }
        String action = intent.getStringExtra(callActionIntentKey);
        String address = intent.getStringExtra(gartaBexCallIntentKey);
        GartaBexCall call = address == null ? null : gartaBexAPI.getCallingService().getCall(address);
        if (call == null) {
            gartaBexAPI.getNotificationHandler().removeStaticCallNotification();
            return;
        }
        if (getString(R.string.incoming_call_accept_string).equals(action)) {
            gartaBexAPI.getCallingService().answerCall(call);
            Intent callScreen = new Intent(this, InCallActivity.class);
            callScreen.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, address);
            callScreen.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");
            callScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(callScreen);
        } else if (getString(R.string.incoming_call_reject_string).equals(action)) {
            gartaBexAPI.getCallingService().declineCall(call);
            gartaBexAPI.getNotificationHandler().removeStaticCallNotification();
        }
    }
}
