/*
 * Provides a square grid-cell native ad view with a reduced asset set: there is no icon, text or
 * star rating. When given a parent, the builder sizes the cell to half of the parent's smaller
 * measured side, but never below 160 dp. When measured, the view forces itself into a square of
 * the larger offered size. It then measures every direct child, plus a VAST video view nested in
 * the media container, with that exact square spec before calling the base measure.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.vast.widget.NativeVastView;

/**
 * A view which should be used for rendering a {@link NativeAd}.
 * <p>
 * User has to provide the views of the UI layout calling any of the
 * setXView() methods such as setTitleView().
 * <br>
 * Any of the ad assets can be omitted leaving the field unset.
 */
@Keep
public class GridNativeAdView extends NativeAdView {

    /**
     * Minimum cell side in dp; the builder converts it to pixels with the display density.
     */
    public static final int MIN_CELL_SIZE_IN_DP = 160;

    /**
     * The Builder implementation for {@link NativeAdView}.
     */
    @NonNull
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {

        @Override
        @NonNull
        public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            return inflateAdView(context, parent);
        }

        @NonNull
        public GridNativeAdView inflateAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            GridNativeAdView result = (GridNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.avo_nativead_grid, parent, false);

            result.setMediaContainerView(R.id.native_ad_media_container);
            result.setTitleView(R.id.native_ad_title);
            result.setCallToActionView(R.id.native_ad_call_to_action);
            result.setAdChoiceContainerView(R.id.native_ad_choices_container);
            result.setAdChoiceIconView(R.id.native_ad_choices_icon);
            result.setAdAttributionView(R.id.native_ad_attribution);
            ImageView coverImageView = (ImageView) result.findViewById(R.id.native_ad_image);
            // Bounds are not adjusted to the image's aspect ratio, so the image takes the square
            // cell's size rather than resizing itself.
            coverImageView.setAdjustViewBounds(false);
            result.setCoverImageView(coverImageView);

            // guarantee minimal size for grid ad view
            // if we dont reach our minimum use the minimum
            if (parent != null) {
                float minPx = MIN_CELL_SIZE_IN_DP * parent.getResources().getDisplayMetrics().density;
                // Example: a parent measured at 720 × 1280 with density 2 gives min(720, 1280) / 2
                // = 360, which is above the minimum of 320 px, so 360 is kept. A parent not yet
                // measured reports 0, so the minimum is used and the warning is logged.
                int currentSize = Math.min(parent.getMeasuredWidth(), parent.getMeasuredHeight()) / 2;
                int actualSize = (int) minPx;
                if (currentSize < actualSize) {
                    currentSize = actualSize;
                    Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate.");
                }
                // These params exist because inflation received the parent, which generated them.
                ViewGroup.LayoutParams params = result.getLayoutParams();
                params.width = currentSize;
                params.height = currentSize;
                result.setLayoutParams(params);
            }
            return result;
        }
    };

    public GridNativeAdView(@NonNull Context context) {
        super(context);
    }

    public GridNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every direct child gets the same exact spec for both width and height, so each is measured
     * to the full square.
     */
    private void measureChildrenWithSpec(int spec) {
        for (int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            view.measure(spec, spec);
        }
        //work around for vast view
        ViewGroup mediaContainerView = getMediaContainerView();
        if (mediaContainerView != null) {
            NativeVastView view = (NativeVastView) mediaContainerView.findViewById(R.id.avo_vast_native_view);
            if (view != null) {
                view.measure(spec, spec);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: a width of 400 and a height of 0 (an unspecified height) give a 400 × 400
        // square.
        int biggerDimension = Math.max(width, height);
        if (biggerDimension <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The layout params are overwritten so that later layout passes keep the square size.
        getLayoutParams().height = biggerDimension;
        getLayoutParams().width = biggerDimension;
        setMeasuredDimension(biggerDimension, biggerDimension);
        int spec = MeasureSpec.makeMeasureSpec(biggerDimension, MeasureSpec.EXACTLY);
        measureChildrenWithSpec(spec);
        super.onMeasure(spec, spec);
    }
}
