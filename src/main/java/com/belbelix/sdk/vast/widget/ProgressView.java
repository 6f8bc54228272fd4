/*
 * Draws playback progress as a ring and reports completion and click-through. After
 * setMediaPlayer, start() posts a runnable that reads the position and duration every 100 ms,
 * stores their ratio and redraws; stop() removes it. complete() stops polling, fills the ring and
 * calls onProgressFinished at most once per instance. setup() sets a click listener only when the
 * media has a non-empty click-through URL.
 */
package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.belbelix.sdk.vast.domain.VastModel;

/**
 * A ring that fills as the video plays. A click on it reports the video's click-through URL.
 */
public class ProgressView extends View {

    public interface ProgressListener {
        void onProgressFinished(@NonNull ProgressView progressView);

        void onClickThrough(@NonNull String url);
    }

    private static final int SIZE_DP = 40;
    private static final int UPDATE_MS = 100;

    @NonNull
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NonNull
    private final RectF bounds = new RectF();
    @Nullable
    private VideoPlayer player;
    @Nullable
    private ProgressListener listener;
    /**
     * 0..1 of the duration played.
     */
    private float progress;
    private boolean finished;

    @NonNull
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // With no player, or a duration of 0 or less, the division is skipped. The runnable
            // still reschedules itself, so polling goes on until stop().
            if (player != null && player.getDuration() > 0) {
                // Clamped to 1 so a position past the duration still draws a full ring; 7500 of
                // 30000 ms gives 0.25, a quarter arc.
                progress = Math.min(1f, player.getPosition() / (float) player.getDuration());
                invalidate();
            }
            postDelayed(this, UPDATE_MS);
        }
    };

    public ProgressView(@NonNull Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setup(@NonNull VastModel vastModel, @Nullable ProgressListener listener) {
        this.listener = listener;
        final String url = vastModel.mediaModel == null ? null
                : vastModel.mediaModel.videoClickThroughUrl;
        if (TextUtils.isEmpty(url)) {
            setOnClickListener(null);
        } else {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ProgressView.this.listener != null) {
                        ProgressView.this.listener.onClickThrough(url);
                    }
                }
            });
        }
    }

    public void setMediaPlayer(@Nullable VideoPlayer player) {
        this.player = player;
    }

    public void start() {
        // Removing the callback first stops repeated start() calls from running two update loops.
        removeCallbacks(update);
        post(update);
    }

    public void stop() {
        removeCallbacks(update);
    }

    /**
     * Fills the ring and tells the listener once.
     */
    public void complete() {
        stop();
        progress = 1f;
        invalidate();
        if (!finished) {
            finished = true;
            if (listener != null) {
                listener.onProgressFinished(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int size = (int) (SIZE_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        // Insetting by the stroke width keeps the thick stroke inside the view; a 120 px view
        // gives a 12 px stroke and an oval spanning 12 to 108.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.GRAY);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setColor(Color.WHITE);
        // The grey full circle is the track; the white arc starts at -90 degrees, the top, and
        // sweeps clockwise through 360 times progress.
        canvas.drawArc(bounds, -90, 360 * progress, false, paint);
    }
}
