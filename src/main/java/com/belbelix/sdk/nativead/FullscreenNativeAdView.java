package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * A view which should be used for rendering a {@link NativeAd}.
 * <p>
 * User has to provide the views of the UI layout calling any of the
 * setXView() methods such as setTitleView().
 * <br>
 * Any of the ad assets can be omitted leaving the field unset.
 */
@Keep
public class FullscreenNativeAdView extends NativeAdView {

    /**
     * Builder for the fullscreen template. It wires the same assets as the feed template and adds
     * the close button.
     */
    @NonNull
    public static final NativeAdView.Builder BUILDER = new NativeAdView.Builder() {

        @Override
        @NonNull
        public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            return inflateAdView(context, parent);
        }

        @NonNull
        public FullscreenNativeAdView inflateAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            // The cast requires the layout's root to be this class. The parent is used only for
            // layout params.
            FullscreenNativeAdView result = (FullscreenNativeAdView) LayoutInflater.from(context)
                    .inflate(R.layout.avo_nativead_fullscreen, parent, false);

            result.setIconView(R.id.native_ad_icon);
            result.setMediaContainerView(R.id.native_ad_media_container);
            result.setTextView(R.id.native_ad_text);
            result.setTitleView(R.id.native_ad_title);
            result.setCallToActionView(R.id.native_ad_call_to_action);
            result.setStarRatingView(R.id.native_ad_star_rating);
            result.setAdChoiceContainerView(R.id.native_ad_choices_container);
            result.setAdChoiceIconView(R.id.native_ad_choices_icon);
            result.setAdAttributionView(R.id.native_ad_attribution);
            ImageView coverImageView = (ImageView) result.findViewById(R.id.native_ad_image);
            coverImageView.setAdjustViewBounds(true);
            result.setCoverImageView(coverImageView);
            // The close button is wired last. A listener given later through setCloseBtnListener
            // is still attached, so the two calls can run in either order.
            result.setCloseBtn(R.id.native_ad_self_close);
            return result;
        }
    };

    /**
     * Stays null until setCloseBtn finds a view with the given id.
     */
    @Nullable
    View closeBtn;

    /**
     * Kept so that a listener set before the button is found gets attached once it is.
     */
    @Nullable
    View.OnClickListener onCloseBtnListener;

    /**
     * Default constructor.
     *
     * @param context the view's runtime context
     */
    public FullscreenNativeAdView(@NonNull Context context) {
        super(context);
    }

    /**
     * Inflater constructor.
     *
     * @param context the view's runtime context
     * @param attrs   the view's attributes in the XML file
     */
    public FullscreenNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflater constructor.
     *
     * @param context  the view's runtime context
     * @param attrs    the view's attributes in the XML file
     * @param defStyle the default style to apply to this view. If 0, no style
     *                 will be applied (beyond what is included in the theme). This may
     *                 either be an attribute resource, whose value will be retrieved
     *                 from the current theme, or an explicit style resource.
     */
    public FullscreenNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Finds the {@link View} used as the close button and attaches the current
     * close listener to it, if the view exists.
     *
     * @param id the id of the close button {@link View}.
     */
    public void setCloseBtn(@IdRes int id) {
        // If the id is not in this view, closeBtn becomes null and any previously found button is
        // no longer tracked.
        closeBtn = findViewById(id);
        if (closeBtn != null) {
            // The listener may still be null here, which leaves the button without a click
            // listener.
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }

    /**
     * If the button already exists, the listener is attached now; otherwise setCloseBtn attaches
     * it later.
     */
    void setCloseBtnListener(@NonNull View.OnClickListener listener) {
        onCloseBtnListener = listener;
        if (closeBtn != null) {
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }
}
