/*
 * Draws a dark grey view that starts GONE; showEndCard and hideEndCard just call show and hide, so
 * both pairs toggle the same visibility.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * A plain square shown while the video loads (show, hide) or after it ended (showEndCard,
 * hideEndCard).
 */
public class EndCardView extends View {

    private static final int SIZE_DP = 48;

    public EndCardView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void showEndCard() {
        show();
    }

    public void hideEndCard() {
        hide();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests a 48dp square, which is 144 px at density 3; resolveSize lets an exact or
        // smaller size from the parent take precedence.
        final int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }
}
