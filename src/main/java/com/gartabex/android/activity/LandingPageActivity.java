package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;

import com.gartabex.android.R;

import java.util.ArrayList;

/**
 * The first screen of a fresh install, before anyone has logged in.
 */
public class LandingPageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextScreen.show(this, getString(R.string.app_name), new ArrayList<String>());
    }
}
