package com.gartabex.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the rewarded-video ad grid whose URL SambaEarning sends, in a WebView.
 */
public class SambaRewardedVideoActivity extends Activity {

    /**
     * SambaEarning puts the ad-grid URL under the empty key.
     */
    public static final String EXTRA_URL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
