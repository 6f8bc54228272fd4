/*
 * Provides a feed-style native ad view whose builder inflates the feed layout and binds the
 * layout's asset views by resource id. When measured, it first sizes the cover image to a 16:9 box
 * at the offered width, capped by a dimension resource, and then lets the base class measure the
 * whole view.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Kept under code shrinking so the class name referenced as the root of the inflated layout still
 * resolves.
 */
@Keep
public class FeedNativeAdView extends NativeAdView {

    /**
     * The Builder implementation for {@link FeedNativeAdView}.
     */
    @NonNull
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {

        @Override
        @NonNull
        public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            // Delegates so that callers holding only the base Builder type get the same view setup
            // as the typed inflateAdView.
            return inflateAdView(context, parent);
        }

        @NonNull
        public FeedNativeAdView inflateAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            // Passing the parent with attachToRoot false gives the root layout params generated by
            // the parent without adding it. The cast requires the layout's root element to be a
            // FeedNativeAdView.
            FeedNativeAdView result = (FeedNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.avo_nativead_feed, parent, false);

            result.setIconView(R.id.native_ad_icon);
            result.setMediaContainerView(R.id.native_ad_media_container);
            result.setTextView(R.id.native_ad_text);
            result.setTitleView(R.id.native_ad_title);
            result.setCallToActionView(R.id.native_ad_call_to_action);
            result.setStarRatingView(R.id.native_ad_star_rating);
            result.setAdChoiceContainerView(R.id.native_ad_choices_container);
            result.setAdChoiceIconView(R.id.native_ad_choices_icon);
            result.setAdAttributionView(R.id.native_ad_attribution);
            // The layout must contain an ImageView with this id, because setAdjustViewBounds is
            // called on the lookup result without a null check.
            ImageView coverImageView = (ImageView) result.findViewById(R.id.native_ad_image);
            coverImageView.setAdjustViewBounds(true);
            result.setCoverImageView(coverImageView);

            return result;
        }
    };

    public FeedNativeAdView(@NonNull Context context) {
        super(context);
    }

    public FeedNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is read, whatever the spec mode, so an unspecified width of 0 skips the
        // image sizing below.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        ImageView imageView = getCoverImageView();
        if (imageView != null && width > 0) {
            // The media view keeps a 16:9 ratio, capped at the maximum height
            // defined in the XML dimension values
            int desiredHeight = (int) (0.5625F * width);
            int maxHeight = imageView.getResources().getDimensionPixelSize(R.dimen.avo_nativead_feed_media_max_height);

            int adjustedHeight = desiredHeight > maxHeight ? maxHeight : desiredHeight;

            // The media view is measured exactly to the computed width and height
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = adjustedHeight;
            imageView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(adjustedHeight, MeasureSpec.EXACTLY)
                             );
        }
        // The whole native ad view is measured now
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
