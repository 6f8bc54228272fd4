package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;

import java.util.ArrayList;

/**
 * The sign-up screen; IS_FROM_PUSH is set when the fresh-install reminder opens it.
 */
public class RegisterActivity extends Activity {

    public static final String IS_FROM_PUSH = LoginActivity.IS_FROM_PUSH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextScreen.show(this, getString(R.string.sing_up), new ArrayList<String>());
    }
}
