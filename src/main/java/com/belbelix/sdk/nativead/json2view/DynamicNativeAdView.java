package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAdView;

import org.json.JSONObject;

/**
 * Implementation of {@link com.belbelix.sdk.nativead.NativeAdView} whose layout is inflated
 * from a json template.
 */
@Keep
public class DynamicNativeAdView extends NativeAdView {

    /**
     * Builder that creates a DynamicNativeAdView for the given parent.
     */
    @NonNull
    public static final Builder BUILDER = new Builder() {

        @NonNull
        @Override
        public NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
            // The parent is kept so the inflated root gets layout params for it and its own
            // deferred properties are applied.
            return new DynamicNativeAdView(context, parent);
        }
    };

    private static class ViewHolder {

        @Nullable
        @DynamicViewId(id = "native_ad_icon")
        public ImageView icon;

        @Nullable
        @DynamicViewId(id = "native_ad_image")
        public ImageView image;

        @Nullable
        @DynamicViewId(id = "native_ad_media_container")
        public ViewGroup mediaContainer;

        @Nullable
        @DynamicViewId(id = "native_ad_title")
        public TextView title;

        @Nullable
        @DynamicViewId(id = "native_ad_text")
        public TextView text;

        @Nullable
        @DynamicViewId(id = "native_ad_star_rating")
        public RatingBar starRating;

        @Nullable
        @DynamicViewId(id = "native_ad_call_to_action")
        public TextView callToAction;

        @Nullable
        @DynamicViewId(id = "native_ad_choices_container")
        public ViewGroup choicesContainer;

        @Nullable
        @DynamicViewId(id = "native_ad_choices_icon")
        public ImageView choicesIcon;

        @Nullable
        @DynamicViewId(id = "native_ad_attribution")
        public TextView attribution;

        // public so that it can be created through reflection
        public ViewHolder() {}
    }

    @Nullable
    private ViewGroup parent;

    /**
     * Constructors
     * @param context to be associated with this View.
     * @param parent to be associated with this View.
     */
    public DynamicNativeAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        super(context);
        this.parent = parent;
    }

    /**
     * Without a parent, the template root's own properties are dropped during inflation and only
     * its children's properties take effect.
     */
    public DynamicNativeAdView(@NonNull Context context) {
        super(context);
    }

    public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates the layout according to the json parameter.
     * @param context
     * @param json to designed the layout of the View.
     */
    private void inflate(@NonNull Context context, @NonNull JSONObject json) {

        // ViewHolder is instantiated reflectively through its public no-arg constructor. Its
        // fields are filled from ids registered while inflating.
        View inflatedView = ViewInflater.inflate(context, json, parent, ViewHolder.class);
        // Validate the inflated view against the desired NativeAdView
        if (!(inflatedView instanceof NativeAdView) || !(inflatedView.getTag() instanceof ViewHolder)) {
            Logger.error("Fail to create DynamicNativeView");
            return;
        }

        NativeAdView nativeAdView = (NativeAdView) inflatedView;

        // set the correct layout params according to parent container
        this.setLayoutParams(nativeAdView.getLayoutParams());

        // simple version of wrapping inflated view - we simply move its children
        final int childCount = nativeAdView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = nativeAdView.getChildAt(0);
            if (child != null) {
                nativeAdView.removeView(child);
                this.addView(child);
            }
        }

        // provide views to super in order to handle native action
        final ViewHolder views = (ViewHolder) inflatedView.getTag();

        // Any holder field may be null when the template has no view registered under that id.
        setIconView(views.icon);
        setMediaContainerView(views.mediaContainer);
        setCoverImageView(views.image);
        setTextView(views.text);
        setTitleView(views.title);
        setCallToActionView(views.callToAction);
        setStarRatingView(views.starRating);

        setAdChoiceContainerView(views.choicesContainer);
        setAdChoiceIconView(views.choicesIcon);

        setAdAttributionView(views.attribution);
    }

    /**
     * Inflates the layout based on configuration file
     * @param context
     * @param template the configuration file for the layout that should be inflated
     */
    public void inflate(@NonNull Context context, @NonNull DynamicLayoutTemplate template) {
        // The layout is picked for the current orientation, so a template can carry different
        // layouts for portrait and landscape.
        JSONObject layout = template.getLayout(context.getResources().getConfiguration().orientation);
        if (layout == null) {
            // A null layout means no template exists for this orientation, and the view stays
            // empty.
            Logger.error("No template found for DynamicNativeAdView");
            return;
        }

        inflate(context, layout);
    }
}
