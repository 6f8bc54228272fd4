/*
 * Shows the call with the address given in the intent and keeps its state line current through a
 * calling-service listener until the screen is destroyed. Every lookup goes through getCall, which
 * asks the calling service by address, so no call object is kept here. showState is the one place
 * that updates the state text and the answer button, and it closes the screen once the call is
 * missing or terminated. The listener added in onCreate is removed in onDestroy.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartabex.android.R;
import com.gartabex.data.GartaBexCall;
import com.gartabex.handler.BaseCallingServiceHandler;
import com.gartabex.npi.GartaBexAPI;

/**
 * The call screen: the other party and the call's state, kept current while shown, a button
 * that ends the call (or declines it while it rings) and, while it rings, one that answers it.
 * It closes when the call ends.
 */
public class InCallActivity extends Activity {

    public static final String EXTRA_CALL_ADDRESS = "com.gartabex.android.activity.EXTRA_CALL_ADDRESS";
    /**
     * "INCOMING_CALL" or "OUTGOING_CALL".
     */
    public static final String EXTRA_CALL_KIND = "com.gartabex.android.activity.EXTRA_CALL_KIND";

    private GartaBexAPI gartaBexAPI;
    private String callAddress;
    private TextView stateView;
    private Button answerButton;
    private BaseCallingServiceHandler callStateHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gartaBexAPI = TextScreen.api(this);
        callAddress = getIntent().getStringExtra(EXTRA_CALL_ADDRESS);
        // Looked up once to fill the party line and the first state; later updates come through
        // the listener.
        GartaBexCall call = getCall();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView partyView = new TextView(this);
        // Falls back to the raw address when no call is found or the call has no display string.
        partyView.setText(call != null && call.getDisplayString() != null ? call.getDisplayString() : callAddress);
        layout.addView(partyView);
        stateView = new TextView(this);
        layout.addView(stateView);
        Button endCallButton = new Button(this);
        endCallButton.setText(R.string.end_call);
        endCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endCall();
            }
        });
        layout.addView(endCallButton);
        answerButton = new Button(this);
        answerButton.setText(R.string.incoming_call_accept_string);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetched again at tap time, since the call may have changed after the button was
                // shown.
                GartaBexCall ringing = getCall();
                if (ringing != null) {
                    gartaBexAPI.getCallingService().answerCall(ringing);
                }
            }
        });
        layout.addView(answerButton);
        setContentView(layout);
        // Runs after setContentView; when no call is found the screen finishes at once.
        showState(call);

        callStateHandler = new BaseCallingServiceHandler(getMainLooper()) {
            @Override
            protected void onCallStateChanged(GartaBexCall changedCall, GartaBexCall.CallState state) {
                // Events for other calls are ignored. A null callAddress matches none, so the
                // screen then never updates.
                if (callAddress != null && callAddress.equals(changedCall.getOtherPartyAddress())) {
                    showState(changedCall);
                }
            }
        };
        if (gartaBexAPI != null) {
            gartaBexAPI.getCallingService().addCallingListener(callStateHandler);
        }
    }

    @Override
    protected void onDestroy() {
        if (gartaBexAPI != null) {
            // Removes the same instance added in onCreate, so no updates reach the views after
            // destruction.
            gartaBexAPI.getCallingService().removeCallingListener(callStateHandler);
        }
        super.onDestroy();
    }

    private GartaBexCall getCall() {
        if (gartaBexAPI == null || callAddress == null) {
            return null;
        }
        return gartaBexAPI.getCallingService().getCall(callAddress);
    }

    private void showState(GartaBexCall call) {
        // A call that can no longer be found is shown as terminated too. Both the first check and
        // listener updates finish the screen from here.
        if (call == null || call.getCallState() == GartaBexCall.CallState.TERMINATED) {
            stateView.setText(GartaBexCall.CallState.TERMINATED.toString());
            finish();
            return;
        }
        stateView.setText(String.valueOf(call.getCallState()));
        // The answer button is visible only while the call is INCOMING.
        answerButton.setVisibility(call.getCallState() == GartaBexCall.CallState.INCOMING ? View.VISIBLE : View.GONE);
    }

    private void endCall() {
        GartaBexCall call = getCall();
        if (call != null) {
            // A ringing call is declined rather than ended. Either way the screen finishes, even
            // when no call was found.
            if (call.getCallState() == GartaBexCall.CallState.INCOMING) {
                gartaBexAPI.getCallingService().declineCall(call);
            } else {
                gartaBexAPI.getCallingService().endCall(call);
            }
        }
        finish();
    }
}
