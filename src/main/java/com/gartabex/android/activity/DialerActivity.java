/*
 * Shows the number to call as the only line, under the display string passed with it.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialer, opened with the number to call and how to show it.
 */
public class DialerActivity extends Activity {

    public static final String INTENT_ADDRESS_TO_CALL = "com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL";
    public static final String INTENT_DISPLAY_STRING = "com.gartabex.android.fragment.INTENT_DISPLAY_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> lines = new ArrayList<String>();
        String address = getIntent().getStringExtra(INTENT_ADDRESS_TO_CALL);
        if (address != null) {
            lines.add(address);
        }
        String displayString = getIntent().getStringExtra(INTENT_DISPLAY_STRING);
        // A missing display string gives an empty title and a missing address gives an empty list,
        // so the screen opens either way.
        TextScreen.show(this, displayString != null ? displayString : "", lines);
    }
}
