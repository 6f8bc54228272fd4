/*
 * Builds the home screen from the intent. With NAVIGATE equal to NAVIGATE_CALLS it lists the call
 * history. Otherwise it lists the conversations of the current persona, refreshed first when
 * INTENT_REFRESH_MESSAGES is true. When nobody is logged in, or the API is null, either branch
 * shows only its title.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.android.util.TextUtil;
import com.gartabex.data.CallLog;
import com.gartabex.data.Conversation;
import com.gartabex.npi.GartaBexAPI;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's home: the conversation list, or the call history when NAVIGATE is 2. It is the parent
 * of the screens that notifications open (their back stack).
 */
public class HomeActivity extends Activity {

    public static final String NAVIGATE = "com.android.gartabex.NAVIGATE";
    public static final String INTENT_REFRESH_MESSAGES = "com.android.gartabex.INTENT_REFRESH_MESSAGES";
    public static final int NAVIGATE_CONVERSATIONS = 1;
    public static final int NAVIGATE_CALLS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GartaBexAPI gartaBexAPI = TextScreen.api(this);
        boolean loggedIn = gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn();
        List<String> lines = new ArrayList<String>();
        // A missing extra reads as 0, which, like NAVIGATE_CONVERSATIONS or any value other than
        // 2, falls through to the conversation list.
        if (getIntent().getIntExtra(NAVIGATE, 0) == NAVIGATE_CALLS) {
            if (loggedIn) {
                DateFormat format = DateFormat.getDateTimeInstance();
                for (CallLog callLog : gartaBexAPI.getCallingService().getCallLogHistory()) {
                    // Missed calls get the missed-call label. Other call types get an empty kind,
                    // which leaves two spaces between the time and the conversation id.
                    String kind = callLog.getCallType() == CallLog.CallType.MISSED
                            ? getString(R.string.missed_call_text) : "";
                    lines.add(format.format(new Date(callLog.getTimestamp())) + " " + kind + " "
                            + callLog.getConversationId());
                }
            }
            // The call list is titled with the missed-call string and returns before the
            // conversation code runs.
            TextScreen.show(this, getString(R.string.missed_call_text), lines);
            return;
        }
        if (loggedIn) {
            if (getIntent().getBooleanExtra(INTENT_REFRESH_MESSAGES, false)) {
                // The refresh is requested before the list is read.
                gartaBexAPI.getMessageService().refreshConversations();
            }
            List<Conversation> conversations = gartaBexAPI.getMessageService()
                    .getConversationsList(gartaBexAPI.getUserService().getLoggedInUser().getCurrentPersona());
            if (conversations != null) {
                for (Conversation conversation : conversations) {
                    lines.add(TextUtil.getConversationTitle(conversation, getString(R.string.unknown_contact)));
                }
            }
        }
        TextScreen.show(this, getString(R.string.app_name), lines);
    }
}
