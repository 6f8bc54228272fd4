package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;

import java.util.ArrayList;

/**
 * The login screen; IS_FROM_PUSH is set when a reminder notification opens it.
 */
public class LoginActivity extends Activity {

    public static final String IS_FROM_PUSH = "com.gogii.gartabex.IS_FROM_PUSH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextScreen.show(this, getString(R.string.login), new ArrayList<String>());
    }
}
