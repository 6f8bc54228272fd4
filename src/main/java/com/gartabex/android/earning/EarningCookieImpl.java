package com.gartabex.android.earning;

import android.app.Activity;
import android.content.Context;

import com.gartabex.ads.EarningCookie;

/**
 * The activity an earning source shows its videos and offers from.
 */
public class EarningCookieImpl implements EarningCookie {

    private final Activity activity;

    public EarningCookieImpl(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}
