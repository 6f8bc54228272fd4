/*
 * Opens a text screen for a new message to the ContactMethod passed as a serialized extra, with
 * its display string as the title and its address as the only line.
 */
package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;
import com.gartabex.data.ContactMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * A new message to the contact method it is opened with.
 */
public class ComposeActivity extends Activity {

    public static final String REAL_CONTACT_METHOD = "com.android.gartabex.REAL_CONTACT_METHOD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContactMethod contactMethod = (ContactMethod) getIntent().getSerializableExtra(REAL_CONTACT_METHOD);
        List<String> lines = new ArrayList<String>();
        // Without the extra the screen keeps the generic new-message title and an empty list.
        String title = getString(R.string.new_message);
        if (contactMethod != null) {
            title = contactMethod.getDisplayString();
            lines.add(contactMethod.getAddress());
        }
        TextScreen.show(this, title, lines);
    }
}
