/*
 * Provides a compact list-row native ad view. Its builder inflates the list layout and binds the
 * icon, text, title, call to action, star rating, AdChoices and attribution views. It has no media
 * container or cover image, and it uses the base class's measuring unchanged.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

@Keep
public class ListNativeAdView extends NativeAdView {

    /**
     * The Builder implementation for {@link ListNativeAdView}.
     */
    @NonNull
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {

        @Override
        @NonNull
        public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            return inflateAdView(context, parent);
        }

        @NonNull
        public ListNativeAdView inflateAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            // Inflating with attachToRoot false sizes the root from the parent's params without
            // adding it. The cast requires the layout's root to be a ListNativeAdView.
            ListNativeAdView result = (ListNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.avo_nativead_list, parent, false);

            result.setIconView(R.id.native_ad_icon);
            result.setTextView(R.id.native_ad_text);
            result.setTitleView(R.id.native_ad_title);
            result.setCallToActionView(R.id.native_ad_call_to_action);
            result.setStarRatingView(R.id.native_ad_star_rating);
            result.setAdChoiceContainerView(R.id.native_ad_choices_container);
            result.setAdChoiceIconView(R.id.native_ad_choices_icon);
            result.setAdAttributionView(R.id.native_ad_attribution);
            return result;
        }
    };

    public ListNativeAdView(@NonNull Context context) {
        super(context);
    }

    public ListNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ListNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
