/*
 * Renders a VAST companion ad. setup() takes the companion from the model, drops any earlier
 * WebView and click listener, then adds a new WebView that loads the companion's resourceUrl as
 * HTML. The view starts GONE and turns visible through show() only when setup() found a companion.
 * Because onInterceptTouchEvent takes every touch, clicks reach this layout's listener and not the
 * page.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belbelix.sdk.vast.domain.CompanionAdModel;
import com.belbelix.sdk.vast.domain.VastModel;

/**
 * Shows the companion's HTML in a WebView at the companion's size. A tap anywhere on it reports
 * the companion's click-through URL; the page itself gets no touches.
 */
public class CompanionAdView extends FrameLayout {

    public interface CompanionAdListener {
        void onCompanionClicked(@NonNull String url);
    }

    @Nullable
    private CompanionAdModel companion;

    public CompanionAdView(@NonNull Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setup(@NonNull VastModel vastModel, @Nullable final CompanionAdListener listener) {
        companion = vastModel.companionAdModel;
        // Clearing first means a repeat setup with a model that has no companion leaves nothing
        // clickable, and show() then does nothing because companion is null.
        removeAllViews();
        setOnClickListener(null);
        if (companion == null) {
            return;
        }

        final float density = getResources().getDisplayMetrics().density;
        final WebView webView = new WebView(getContext());
        webView.loadDataWithBaseURL(null, companion.resourceUrl, "text/html", "UTF-8", null);
        // Width and height are taken as dp and scaled by density; 300x250 at density 2 gives
        // 600x500 px, truncated to int.
        addView(webView, new LayoutParams((int) (companion.width * density),
                (int) (companion.height * density)));

        final String url = companion.clickThroughUrl;
        if (listener != null && !TextUtils.isEmpty(url)) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCompanionClicked(url);
                }
            });
        }
    }

    /**
     * Shows the companion, when the model has one.
     */
    public void show() {
        if (companion != null) {
            setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }
}
