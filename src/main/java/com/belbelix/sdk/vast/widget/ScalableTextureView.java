package com.belbelix.sdk.vast.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * TextureView that scales its content to the view by a scale type, once the content size is
 * known.
 */
public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        /**
         * Stretches the content over the whole view.
         */
        FILL,
        /**
         * Keeps the aspect ratio and fills the view, cropping what falls outside.
         */
        CENTER_CROP
    }

    @NonNull
    private ScaleType scaleType = ScaleType.FILL;
    @Nullable
    private Integer contentWidth;
    @Nullable
    private Integer contentHeight;

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScaleType(@NonNull ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    @Nullable
    public Integer getContentWidth() {
        return contentWidth;
    }

    @Nullable
    public Integer getContentHeight() {
        return contentHeight;
    }

    /**
     * Does nothing until both the content and the view have a size.
     */
    public void updateTextureViewSize() {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        if (contentWidth == null || contentHeight == null || contentWidth <= 0
                || contentHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        final Matrix matrix = new Matrix();
        if (scaleType == ScaleType.CENTER_CROP) {
            // The texture is stretched to the view first; scale it back to the content's aspect
            // at the larger of the two ratios.
            final float scale = Math.max(viewWidth / contentWidth, viewHeight / contentHeight);
            matrix.setScale(contentWidth * scale / viewWidth, contentHeight * scale / viewHeight,
                    viewWidth / 2, viewHeight / 2);
        }
        setTransform(matrix);
    }
}
