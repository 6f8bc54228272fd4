/*
 * Sizes everything from its current bounds each time it draws, so one instance fits any view or
 * icon size. Its two paints share alpha and colour filter changes.
 */
package com.gartabex.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A placeholder avatar: a shape filled with one colour (a circle or the whole bounds) with a short
 * text in white at its centre.
 */
public class CharacterDrawable extends Drawable {

    private final String text;
    private final boolean circle;
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CharacterDrawable(Context context, String text, int color, boolean circle) {
        // Null text becomes empty, so draw never passes null to drawText.
        this.text = text == null ? "" : text;
        this.circle = circle;
        shapePaint.setColor(color);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (circle) {
            // The radius is half the shorter side, so on non-square bounds the corners stay
            // undrawn.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.min(bounds.width(), bounds.height()) / 2f, shapePaint);
        } else {
            canvas.drawRect(bounds, shapePaint);
        }
        // Text height is half the shorter side; bounds of 128 by 96 give 48 pixels.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // Ascent is negative and descent positive. With ascent -40 and descent 10, the baseline
        // sits 15 below the centre, so the glyphs' middle lands on the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        shapePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        shapePaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because a circle leaves the corners uncovered and alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
