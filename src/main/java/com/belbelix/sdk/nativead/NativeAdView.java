/*
 * Binds native ad data to child views registered on a FrameLayout, and styles those children from
 * XML attributes or from code. Callers register the children by id or by reference, then call one
 * of the renderAdData overloads. Every overload ends up in the boolean form, which applies any
 * Attributes, fills the icon, cover, texts, rating and ad-choice icon, and then hides and empties
 * the ad-choice and media containers; the MediaParams overload fills those containers again
 * afterwards. Attributes reads the TypedArray once into per-asset style objects whose null fields
 * mean unset, so merging and applying only touch values that were actually given.
 * getClickableViews reports which registered children take clicks, depending on the media
 * clickability recorded by the last render.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.StyleableRes;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Printer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.sdk.internal.listeners.OpenUrlClickListener;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Dumpable;
import com.belbelix.sdk.nativeassets.model.NativeAdData;

import java.util.ArrayList;
import java.util.List;

/**
 * The view that binds all the assets together.
 *
 * Typically you should create this view in your XML layouts and link each view with your "xml" native ad
 * assets (title, image etc).
 */
@SuppressWarnings({"WeakerAccess", "CanBeFinal"})
public class NativeAdView extends FrameLayout implements Dumpable {

    // Ad marker label. A render gives it a built-in default string only when it has no text, and
    // clears its compound drawables each time.
    @Nullable
    private TextView adAttributionView;

    // Holds a caller-supplied ad-choice view. Its children are replaced on each render, and it
    // stays hidden unless the MediaParams overload of renderAdData gets a non-null ad-choice view.
    @Nullable
    private ViewGroup adChoiceContainerView;

    // Shows the ad data's own ad-choice icon and opens its click URL. It is hidden whenever a
    // caller-supplied ad-choice view is put into the container.
    @Nullable
    private ImageView adChoiceIconView;

    // Styling applied at the start of every render. It is null when the view was built with the
    // one-argument constructor, until setAttributes supplies one.
    @Nullable
    private Attributes attributes;

    // Call-to-action label. A render cuts its text to 25 characters, keeps it to one line and can
    // fall back to a default text.
    @Nullable
    private TextView callToActionView;

    // Shows the ad's main image when no media view is given. It is cleared and hidden once a media
    // view is placed in the media container.
    @Nullable
    private ImageView coverImageView;

    @Nullable
    private ImageView iconView;

    // Written by every boolean renderAdData call and read by getClickableViews. It stays false
    // until a render asks for clickable media.
    private boolean mediaClickable;

    // Holds a caller-supplied media view. It is hidden and emptied on every render and refilled
    // only by the MediaParams overload when media params are present.
    @Nullable
    private ViewGroup mediaContainerView;

    @Nullable
    private TextView textView;

    @Nullable
    private TextView titleView;

    // Read-only rating indicator. When the ad has no rating it is hidden instead of cleared.
    @Nullable
    private RatingBar starRatingView;

    // Printed by toString and, through it, by dump. The shown code never assigns it.
    @Nullable
    public String adId;

    // Leaves attributes null, so rendering applies no styling until setAttributes is called.
    public NativeAdView(@NonNull Context context) {
        super(context);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Reads this view's XML attributes once. The resulting style objects are reused on every
        // later render.
        attributes = new Attributes(context, attrs);
    }

    public NativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Same attribute reading as the two-argument constructor. defStyleAttr goes only to the
        // superclass and is not passed to obtainStyledAttributes.
        attributes = new Attributes(context, attrs);
    }

    // Shared by icon and cover rendering. A null view is skipped. A null image clears the
    // drawable, so no earlier ad's image stays, and hides the view. Otherwise the view is shown,
    // and when the image reports its pixel size that size becomes the view's maximum width and
    // height before the drawable is set.
    protected static void renderImageView(@Nullable ImageView imageView, @Nullable NativeAdData.AdData.Image image) {
        if (imageView == null) {
            return;
        }

        if (image == null) {
            imageView.setImageDrawable(null);
            imageView.setVisibility(GONE);
            return;
        }
        imageView.setVisibility(VISIBLE);

        if (image.sizePixels != null) {
            imageView.setMaxWidth(image.sizePixels.width);
            imageView.setMaxHeight(image.sizePixels.height);
        }

        imageView.setImageDrawable(image.drawable);
    }

    // The bar is made a read-only indicator with 0.1 steps before the null check, so even a hidden
    // bar is ready for a later rating. The int cast drops any fraction of the scale: a scale of 5
    // with a value of 3.7 shows five stars with 3.7 of them filled.
    public static void renderRatingBarView(RatingBar ratingBarView, @Nullable NativeAdData.AdData.Rating rating) {
        if (ratingBarView == null) {
            return;
        }

        ratingBarView.setStepSize(.1f);
        ratingBarView.setIsIndicator(true);

        if (rating == null) {
            ratingBarView.setVisibility(GONE);
            return;
        }

        ratingBarView.setNumStars((int) rating.scale);
        ratingBarView.setRating((float) rating.value);
        ratingBarView.setVisibility(VISIBLE);
    }

    // Null or empty text still replaces the old text and then hides the view with GONE, so it
    // takes no layout space. Any other text makes it visible.
    protected static void renderTextView(@Nullable TextView textView, @Nullable CharSequence text) {
        if (textView == null) {
            return;
        }

        textView.setText(text);
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void dump(@NonNull Printer printer, @NonNull String linePrefix) {
        // Writes one line, for example with prefix "  " and a null adId: "  NativeAdView (adId:
        // null) {1b6d3586}". The braces hold the identity hash in hex, so two views with the same
        // adId can be told apart.
        printer.println(linePrefix + NativeAdView.class.getSimpleName() + " (" + toString() + ") {" +
                Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    @Nullable
    public TextView getAdAttributionView() {
        return adAttributionView;
    }

    @Nullable
    public ViewGroup getAdChoiceContainerView() {
        return adChoiceContainerView;
    }

    @Nullable
    public ImageView getAdChoiceIconView() {
        return adChoiceIconView;
    }

    @Nullable
    public Attributes getAttributes() {
        return attributes;
    }

    @Nullable
    public TextView getCallToActionView() {
        return callToActionView;
    }

    // Builds a new list on each call, in the order icon, cover image, title, call to action, then
    // media container. Only non-null views are added, and the media container only when the last
    // render asked for clickable media. Call this after renderAdData so the list matches the
    // current render.
    @NonNull
    public List<View> getClickableViews() {
        List<View> clickableViews = new ArrayList<>();
        if (iconView != null) {
            clickableViews.add(iconView);
        }
        if (coverImageView != null) {
            clickableViews.add(coverImageView);
        }
        if (titleView != null) {
            clickableViews.add(titleView);
        }
        if (callToActionView != null) {
            clickableViews.add(callToActionView);
        }
        if (mediaClickable && mediaContainerView != null) {
            clickableViews.add(mediaContainerView);
        }
        return clickableViews;
    }

    @Nullable
    public ImageView getCoverImageView() {
        return coverImageView;
    }

    @Nullable
    public ImageView getIconView() {
        return iconView;
    }

    @Nullable
    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    @Nullable
    public RatingBar getStarRatingView() {
        return starRatingView;
    }

    @Nullable
    public TextView getTextView() {
        return textView;
    }

    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Renders the ad data in the native ad assets. Defaults to <b>non-clickable media</b>.
     * If you specify a valid video view with {@link #setMediaContainerView(ViewGroup)} on this native ad
     * and the rendered native ad is of type image or html no media will be shown, since the
     * media container view will be empty.
     */
    public void renderAdData(@NonNull final NativeAdData.AdData adData) {
        // The boolean overload empties both containers and never refills them. After this call
        // neither a media view nor a caller-supplied ad-choice view is shown; only the ad data's
        // own ad-choice icon can appear.
        renderAdData(adData, false);
    }

    /**
     * Renders the ad data in the native ad assets with the given <b>ad choice</b> view and no media.
     */
    public void renderAdData(@NonNull NativeAdData.AdData adData,
                             @Nullable View adChoiceView) {
        // The cast picks the MediaParams overload, because a bare null would match both the View
        // and the MediaParams overloads. With no media params the media container stays hidden and
        // the cover image is rendered.
        renderAdData(adData,
                adChoiceView,
                (MediaParams) null
        );
    }

    /**
     * Renders the ad data in the native ad assets with the given <b>ad choice</b> view and
     * <b>non-clickable media</b>. No media is shown if {@code mediaView} is null.
     */
    public void renderAdData(@NonNull NativeAdData.AdData adData,
                             @Nullable View adChoiceView,
                             @Nullable View mediaView) {
        // The builder returns null when mediaView is null, so a null mediaView reaches the
        // MediaParams overload as no media. clickable is never set here, so media passed through
        // this overload is not clickable.
        renderAdData(adData,
                adChoiceView,
                new MediaParams.Builder()
                        .setMediaView(mediaView)
                        .build()
        );
    }

    /**
     * Renders the ad data.
     */
    public void renderAdData(@NonNull NativeAdData.AdData adData,
                             @Nullable View adChoiceView,
                             @Nullable MediaParams mediaParams) {

        // Render the common assets
        renderAdData(adData, mediaParams != null && mediaParams.clickable);

        // Render AdChoice
        if (adChoiceContainerView != null) {
            // This runs after the boolean overload has already hidden and emptied the container. A
            // supplied view becomes its only child, and the ad data's own ad-choice icon is hidden
            // so that only one ad-choice marker shows.
            if (adChoiceView != null) {
                adChoiceContainerView.setVisibility(VISIBLE);
                adChoiceContainerView.removeAllViews();
                adChoiceContainerView.addView(adChoiceView);

                if (adChoiceIconView != null) {
                    adChoiceIconView.setVisibility(GONE);
                }
            } else {
                // Repeats the emptying the boolean overload already did, so the container is
                // hidden and empty when no ad-choice view is given.
                adChoiceContainerView.setVisibility(GONE);
                adChoiceContainerView.removeAllViews();
            }
        }

        // Render Media
        if (mediaContainerView != null) {
            // Without media params the container stays hidden and the cover image is rendered
            // again, repeating what the boolean overload already drew.
            if (mediaParams == null) {
                mediaContainerView.setVisibility(GONE);
                mediaContainerView.removeAllViews();

                renderImageView(coverImageView, adData.image);
            } else {
                // The media view replaces any previous child. addView requires the view to have no
                // parent, so a media view still attached elsewhere makes addView throw.
                mediaContainerView.setVisibility(VISIBLE);
                mediaContainerView.removeAllViews();
                mediaContainerView.addView(mediaParams.mediaView);

                // The cover image is cleared and hidden so it does not show alongside the media
                // view.
                if (coverImageView != null) {
                    coverImageView.setImageDrawable(null);
                    coverImageView.setVisibility(GONE);
                }
            }
        } else if (mediaParams != null) {
            // The media view is not attached anywhere, and everything else from this render stays
            // as drawn.
            Logger.error("Media for native ad loaded, but layout has no media container to show it!");
        }
    }

    /**
     * Renders the ad data in the native ad assets. Defaults to {@code null} <b>ad choice</b>
     */
    public void renderAdData(@NonNull final NativeAdData.AdData adData, boolean mediaClickable) {
        // The other overloads pass either the media params' clickable flag or false here.
        this.mediaClickable = mediaClickable;

        // Styling runs first so that default texts from AdAttribution or CallToAction attributes
        // fill empty views before the built-in default strings below are checked. It also means
        // the fixed settings below, such as the call to action's 25 max ems, take precedence over
        // the styled ones.
        if (attributes != null) {
            attributes.apply(this);
        }

        // Render icon
        renderImageView(iconView, adData.icon);

        // Render cover image
        renderImageView(coverImageView, adData.image);

        // Render description text
        if (!TextUtils.isEmpty(adData.text)) {
            // Only reached for non-empty text; with null or empty text the description view is
            // cleared and hidden. Texts over 100 characters are cut to 100 and get "…" appended, so a
            // 150-character text becomes 101 characters.
            String description = adData.text.length() > 100
                    ? adData.text.substring(0, 100) + "…"
                    : adData.text;

            // The description is non-empty at this point, so renderTextView makes the view
            // visible.
            renderTextView(textView, description);
        } else {
            // Null clears the previous ad's description and hides the view.
            renderTextView(textView, null);
        }

        // Render title text
        renderTextView(titleView, adData.title);

        // Render star rating
        renderRatingBarView(starRatingView, adData.starRating);

        // Render AdChoice icon
        if (adChoiceIconView != null) {
            // The icon drawable comes from adChoice.icon, so adChoice.icon must be non-null
            // whenever adChoice is set. The listener opens adChoice's click URL.
            if (adData.adChoice != null) {
                adChoiceIconView.setImageDrawable(adData.adChoice.icon.drawable);
                adChoiceIconView.setOnClickListener(new OpenUrlClickListener(adData.adChoice.clickUrl));
                adChoiceIconView.setVisibility(VISIBLE);
            } else {
                // Without ad-choice data the listener is removed as well, so a click cannot open
                // the previous ad's URL.
                adChoiceIconView.setImageDrawable(null);
                adChoiceIconView.setOnClickListener(null);
                adChoiceIconView.setVisibility(GONE);
            }
        }

        // Blank out ad choice container and media container
        if (adChoiceContainerView != null) {
            // Both containers are emptied on every render. Only the MediaParams overload fills
            // them again afterwards, so a direct call to this overload always leaves them hidden.
            adChoiceContainerView.setVisibility(GONE);
            adChoiceContainerView.removeAllViews();
        }

        if (mediaContainerView != null) {
            mediaContainerView.setVisibility(GONE);
            mediaContainerView.removeAllViews();
        }

        // Render call to action text
        if (callToActionView != null) {
            // A call to action over 25 characters is cut to 25 and gets "…", so a 30-character
            // label becomes 26 characters. An empty one keeps any text already in the view, such
            // as a default set by attributes or a previous ad's label. The built-in default string
            // is used only when the view is empty.
            if (!TextUtils.isEmpty(adData.callToAction)) {
                String text = adData.callToAction.length() > 25
                        ? adData.callToAction.substring(0, 25) + "…"
                        : adData.callToAction;
                callToActionView.setText(text);
            } else if (TextUtils.isEmpty(callToActionView.getText())) {
                callToActionView.setText(R.string.avo_nativead_default_call_to_action_text);
            }

            // One line, ellipsized at the end and limited to 25 ems. This replaces any max ems
            // that CallToAction attributes applied earlier in this render.
            callToActionView.setEllipsize(TextUtils.TruncateAt.END);
            callToActionView.setMaxLines(1);
            callToActionView.setMaxEms(25);
        }

        // Render "Ad" attribution label
        if (adAttributionView != null) {
            // Text already in the label, from the layout or from AdAttribution's default text, is
            // kept. The built-in default is used only for an empty label.
            if (TextUtils.isEmpty(adAttributionView.getText())) {
                adAttributionView.setText(R.string.avo_nativead_default_ad_attribution_text);
            }

            // Removes any compound drawables from the label on every render.
            adAttributionView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    // Looks the id up among this view's descendants, so call it after the children exist. An
    // unknown id stores null, and a view of another type throws ClassCastException. Each id-based
    // setter below works the same way.
    public void setAdAttributionView(@IdRes int viewId) {
        adAttributionView = (TextView) findViewById(viewId);
    }

    public void setAdAttributionView(@Nullable TextView adAttributionView) {
        this.adAttributionView = adAttributionView;
    }

    public void setAdChoiceContainerView(@IdRes int viewId) {
        adChoiceContainerView = (ViewGroup) findViewById(viewId);
    }

    public void setAdChoiceContainerView(@Nullable ViewGroup adChoiceContainerView) {
        this.adChoiceContainerView = adChoiceContainerView;
    }

    public void setAdChoiceIconView(@IdRes int viewId) {
        adChoiceIconView = (ImageView) findViewById(viewId);
    }

    public void setAdChoiceIconView(@Nullable ImageView adChoiceIconView) {
        this.adChoiceIconView = adChoiceIconView;
    }

    // Null is ignored, so styling cannot be removed this way. When attributes already exist, each
    // non-null component of the argument is merged field by field over the current one. Otherwise
    // the given object itself is kept, so later changes to it affect this view's next render.
    public void setAttributes(@Nullable Attributes attributes) {
        if (attributes != null) {
            if (this.attributes != null) {
                this.attributes.setAttributes(attributes);
            } else {
                this.attributes = attributes;
            }
        }
    }

    public void setCallToActionView(@IdRes int viewId) {
        callToActionView = (TextView) findViewById(viewId);
    }

    public void setCallToActionView(@Nullable TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    public void setCoverImageView(@IdRes int viewId) {
        coverImageView = (ImageView) findViewById(viewId);
    }

    public void setCoverImageView(@Nullable ImageView coverImageView) {
        this.coverImageView = coverImageView;
    }

    public void setIconView(@IdRes int viewId) {
        iconView = (ImageView) findViewById(viewId);
    }

    public void setIconView(@Nullable ImageView iconView) {
        this.iconView = iconView;
    }

    public void setMediaContainerView(@IdRes int viewId) {
        mediaContainerView = (ViewGroup) findViewById(viewId);
    }

    public void setMediaContainerView(@Nullable ViewGroup mediaContainerView) {
        this.mediaContainerView = mediaContainerView;
    }

    public void setStarRatingView(@IdRes int viewId) {
        starRatingView = (RatingBar) findViewById(viewId);
    }

    public void setStarRatingView(@Nullable RatingBar starRatingView) {
        this.starRatingView = starRatingView;
    }

    public void setTextView(@IdRes int viewId) {
        textView = (TextView) findViewById(viewId);
    }

    public void setTextView(@Nullable TextView textView) {
        this.textView = textView;
    }

    public void setTitleView(@IdRes int viewId) {
        titleView = (TextView) findViewById(viewId);
    }

    public void setTitleView(@Nullable TextView titleView) {
        this.titleView = titleView;
    }

    @Override
    @NonNull
    public String toString() {
        return "adId: " + adId;
    }

    // Per-asset style settings for a NativeAdView, filled from XML attributes or through the
    // fluent setters. A null component, or a null field inside one, leaves that aspect as the
    // layout has it.
    public static class Attributes {

        @Nullable
        @VisibleForTesting
        CallToAction callToAction;

        @Nullable
        @VisibleForTesting
        CoverImage coverImage;

        @Nullable
        @VisibleForTesting
        Description description;

        @Nullable
        @VisibleForTesting
        Icon icon;

        @Nullable
        @VisibleForTesting
        StarRating starRating;

        @Nullable
        @VisibleForTesting
        Title title;

        @Nullable
        @VisibleForTesting
        AdAttribution adAttribution;

        public Attributes() {
        }

        /**
         * The TypedArray is recycled in finally, so it is released even if a component constructor
         * throws. Each component reads only its own attribute indexes from the shared reader.
         */
        public Attributes(@NonNull Context context, @Nullable AttributeSet attrs) {

            TypedArrayReader reader = new TypedArrayReader(context.obtainStyledAttributes(attrs, R.styleable.NativeAdView));
            try {
                starRating = new StarRating(reader);
                icon = new Icon(reader);
                coverImage = new CoverImage(reader);
                adAttribution = new AdAttribution(reader);
                title = new Title(reader);
                description = new Description(reader);
                callToAction = new CallToAction(reader);
            } finally {
                reader.recycle();
            }
        }

        /**
         * Each component is applied only when both it and the matching child view exist, so
         * missing children and unset components are skipped without error. NativeAdView calls this
         * at the start of every render, before the ad data is written.
         */
        @SuppressWarnings("ConstantConditions")
        public void apply(@NonNull final NativeAdView nativeAdView) {
            if (nativeAdView.getStarRatingView() != null && starRating != null) {
                starRating.apply(nativeAdView.getStarRatingView());
            }
            if (nativeAdView.getAdAttributionView() != null && adAttribution != null) {
                adAttribution.apply(nativeAdView.getAdAttributionView());
            }
            if (nativeAdView.getTitleView() != null && title != null) {
                title.apply(nativeAdView.getTitleView());
            }
            if (nativeAdView.getIconView() != null && icon != null) {
                icon.applyTo(nativeAdView.getIconView());
            }
            if (nativeAdView.getCoverImageView() != null && coverImage != null) {
                coverImage.applyTo(nativeAdView.getCoverImageView());
            }
            if (nativeAdView.getTextView() != null && description != null) {
                description.apply(nativeAdView.getTextView());
            }
            if (nativeAdView.getCallToActionView() != null && callToAction != null) {
                callToAction.apply(nativeAdView.getCallToActionView());
            }
        }

        /**
         * Creates the component on first use, lets the setter change it in place, ignores the
         * setter's return value, and returns this for chaining. The other Setter-based methods
         * below work the same way.
         */
        @NonNull
        public Attributes setAdAttribution(@NonNull final Setter<AdAttribution> setter) {
            if (adAttribution == null) {
                adAttribution = new AdAttribution();
            }
            setter.set(adAttribution);
            return this;
        }

        /**
         * For each component in the argument, a local component is created if missing, and its
         * setFields copies only the argument's non-null fields. Values set here but not in the
         * argument survive. Example: this title has a red textColor and the argument's title has
         * only textSize 20; afterwards the title has red and 20.
         */
        public void setAttributes(@NonNull final Attributes attributes) {
            if (attributes.icon != null) {
                if (icon == null) {
                    icon = new Icon();
                }
                icon.setFields(attributes.icon);
            }
            if (attributes.coverImage != null) {
                if (coverImage == null) {
                    coverImage = new CoverImage();
                }
                coverImage.setFields(attributes.coverImage);
            }
            if (attributes.starRating != null) {
                if (starRating == null) {
                    starRating = new StarRating();
                }
                starRating.setFields(attributes.starRating);
            }
            if (attributes.adAttribution != null) {
                if (adAttribution == null) {
                    adAttribution = new AdAttribution();
                }
                adAttribution.setFields(attributes.adAttribution);
            }
            if (attributes.title != null) {
                if (title == null) {
                    title = new Title();
                }
                title.setFields(attributes.title);
            }
            if (attributes.description != null) {
                if (description == null) {
                    description = new Description();
                }
                description.setFields(attributes.description);
            }
            if (attributes.callToAction != null) {
                if (callToAction == null) {
                    callToAction = new CallToAction();
                }
                callToAction.setFields(attributes.callToAction);
            }
        }

        @NonNull
        public Attributes setCallToAction(@NonNull final Setter<CallToAction> setter) {
            if (callToAction == null) {
                callToAction = new CallToAction();
            }
            setter.set(callToAction);
            return this;
        }

        @NonNull
        public Attributes setCoverImage(@NonNull final Setter<CoverImage> setter) {
            if (coverImage == null) {
                coverImage = new CoverImage();
            }
            setter.set(coverImage);
            return this;
        }

        @NonNull
        public Attributes setDescription(@NonNull final Setter<Description> setter) {
            if (description == null) {
                description = new Description();
            }
            setter.set(description);
            return this;
        }

        @NonNull
        public Attributes setIcon(@NonNull final Setter<Icon> setter) {
            if (icon == null) {
                icon = new Icon();
            }
            setter.set(icon);
            return this;
        }

        @NonNull
        public Attributes setStarRating(@NonNull final Setter<StarRating> setter) {
            if (starRating == null) {
                starRating = new StarRating();
            }
            setter.set(starRating);
            return this;
        }

        @NonNull
        public Attributes setTitle(@NonNull final Setter<Title> setter) {
            if (title == null) {
                title = new Title();
            }
            setter.set(title);
            return this;
        }


        /**
         * Receives the live component to change. The fluent setters discard its return value.
         */
        public interface Setter<T> {
            T set(@NonNull final T t);
        }

        /**
         * Wraps the NativeAdView TypedArray and turns each lookup into a nullable value. An absent
         * attribute, a read that throws, or the method's fallback value all come back as null,
         * which the style classes treat as unset.
         */
        private static final class TypedArrayReader {

            @NonNull
            private final TypedArray array;

            private TypedArrayReader(@NonNull TypedArray array) {
                this.array = array;
            }

            /**
             * Maps the attribute's int value: 1 is bold, 2 italic, 3 bold italic, 4 sans serif, 5
             * serif and 6 monospace. 0 and any other value give the default typeface.
             */
            @Nullable
            private static Typeface typefaceFromStyle(int style) {
                switch (style) {
                    case 1:
                        return Typeface.DEFAULT_BOLD;
                    case 2:
                        return Typeface.defaultFromStyle(Typeface.ITALIC);
                    case 3:
                        return Typeface.defaultFromStyle(Typeface.BOLD_ITALIC);
                    case 4:
                        return Typeface.SANS_SERIF;
                    case 5:
                        return Typeface.SERIF;
                    case 6:
                        return Typeface.MONOSPACE;
                    case 0:
                    default:
                        return Typeface.DEFAULT;
                }
            }

            /**
             * A null index, which Margin.Builder passes for sides it never set, gives null. -1 is
             * the fallback for unreadable values, so a dimension that really resolves to -1 pixels
             * is also reported as null.
             */
            @Nullable
            private Integer dimensionPixelSize(@Nullable @StyleableRes Integer attr) {
                if (attr == null) {
                    return null;
                }

                if (!array.hasValue(attr)) {
                    return null;
                }

                int dimension;
                try {
                    dimension = array.getDimensionPixelSize(attr, -1);
                } catch (Exception e) {
                    return null;
                }

                if (dimension == -1) {
                    return null;
                }

                return dimension;
            }

            private void recycle() {
                array.recycle();
            }

            @NonNull
            private Resources getResources() {
                return array.getResources();
            }

            /**
             * A resource id of 0 means no resource, so it is reported as null.
             */
            @Nullable
            private Integer resourceId(@StyleableRes int attr) {
                if (!array.hasValue(attr)) {
                    return null;
                }

                int resourceId;
                try {
                    resourceId = array.getResourceId(attr, 0);
                } catch (Exception e) {
                    return null;
                }

                if (resourceId == 0) {
                    return null;
                }

                return resourceId;
            }

            /**
             * 0 is the fallback when the color cannot be read. An explicit fully transparent
             * black, whose value is also 0, is therefore reported as unset too.
             */
            @Nullable
            private Integer color(@StyleableRes int attr) {
                if (!array.hasValue(attr)) {
                    return null;
                }

                int color;
                try {
                    color = array.getColor(attr, 0);
                } catch (Exception e) {
                    return null;
                }

                if (color == 0) {
                    return null;
                }

                return color;
            }

            /**
             * Returns the attribute's text, or null when it is absent or cannot be read.
             */
            @Nullable
            private CharSequence text(@StyleableRes int attr) {
                if (!array.hasValue(attr)) {
                    return null;
                }

                try {
                    return array.getText(attr);
                } catch (Exception e) {
                    return null;
                }
            }

            /**
             * Present values go through typefaceFromStyle, so an out-of-range value gives the
             * default typeface rather than null. Only an absent attribute or a read that throws
             * gives null.
             */
            @Nullable
            private Typeface typeface(int attr) {
                if (!array.hasValue(attr)) {
                    return null;
                }

                try {
                    return typefaceFromStyle(array.getInt(attr, -1));
                } catch (Exception e) {
                    return null;
                }
            }

            /**
             * -1 is both the fallback and the unset marker, so an attribute set to -1 reads as
             * null.
             */
            @Nullable
            private Integer integer(int attr) {
                if (!array.hasValue(attr)) {
                    return null;
                }

                int number;
                try {
                    number = array.getInt(attr, -1);
                } catch (Exception e) {
                    return null;
                }
                if (number == -1) {
                    return null;
                }

                return number;
            }
        }

        /**
         * Pixel margins, one field per side, where null leaves that side as the layout has it.
         */
        @VisibleForTesting
        static class Margin {

            @Nullable
            @VisibleForTesting
            Integer end;

            @Nullable
            @VisibleForTesting
            Integer start;

            @Nullable
            @VisibleForTesting
            Integer top;

            @Nullable
            @VisibleForTesting
            Integer bottom;

            private Margin() {
            }

            @VisibleForTesting
            Margin(@Nullable Integer start, @Nullable Integer end, @Nullable Integer top, @Nullable Integer bottom) {
                this.start = start;
                this.end = end;
                this.top = top;
                this.bottom = bottom;
            }

            /**
             * The view's layout params must be MarginLayoutParams, or the cast throws. Only
             * non-null sides are written. From API 17 start and end use the layout-direction-aware
             * setters; before that they map to left and right. setLayoutParams is called so the
             * new margins are laid out.
             */
            private void applyTo(@NonNull final View view) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                if (start != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mlp.setMarginStart(start);
                    } else {
                        mlp.leftMargin = start;
                    }
                }

                if (top != null) {
                    mlp.topMargin = top;
                }

                if (end != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mlp.setMarginEnd(end);
                    } else {
                        mlp.rightMargin = end;
                    }
                }

                if (bottom != null) {
                    mlp.bottomMargin = bottom;
                }

                view.setLayoutParams(mlp);
            }

            /**
             * Sets all four sides to the same value, or clears them all with null.
             */
            private void setAll(@Nullable final Integer value) {
                start = value;
                end = value;
                top = value;
                bottom = value;
            }

            /**
             * Collects styleable attribute indexes, not pixel values. toMargin reads each index
             * from the reader, and a side whose index was never set becomes null.
             */
            public static class Builder {

                @Nullable
                private Integer start;

                @Nullable
                private Integer end;

                @Nullable
                private Integer top;

                @Nullable
                private Integer bottom;

                @NonNull
                private Builder setStart(@Nullable Integer start) {
                    this.start = start;
                    return this;
                }

                /**
                 * Without a reader every side is null, the same as the no-argument Margin.
                 */
                @NonNull
                private Margin toMargin(@Nullable TypedArrayReader reader) {
                    if (reader == null) {
                        return new Margin();
                    }

                    return new Margin(
                            reader.dimensionPixelSize(start),
                            reader.dimensionPixelSize(end),
                            reader.dimensionPixelSize(top),
                            reader.dimensionPixelSize(bottom)
                    );
                }

                @NonNull
                private Builder setEnd(@Nullable Integer end) {
                    this.end = end;
                    return this;
                }

                @NonNull
                private Builder setTop(@Nullable Integer top) {
                    this.top = top;
                    return this;
                }

                @NonNull
                private Builder setBottom(@Nullable Integer bottom) {
                    this.bottom = bottom;
                    return this;
                }
            }
        }

        /**
         * Turns one of three star sizes into a RatingBar progress drawable and resizes the bar to
         * fit its stars.
         */
        public static class StarRating {

            /**
             * Eight radii, an x and y pair for each corner as RoundRectShape expects, rounding
             * every corner of each star layer by 5 pixels.
             */
            private static final float[] starSizes = {5, 5, 5, 5, 5, 5, 5, 5};

            @Nullable
            @VisibleForTesting
            Style style;

            /**
             * Built from style either when XML sets a style or on the first apply. Once built it
             * is reused, including by setFields copies.
             */
            @Nullable
            private Drawable progressDrawable;

            public StarRating() {
            }

            /**
             * Style index 1 is MEDIUM, 2 is LARGE, and any other value is SMALL. The drawable is
             * built right away only when the attribute is present; otherwise style and drawable
             * stay null and apply does nothing.
             */
            public StarRating(@Nullable TypedArrayReader reader) {
                if (reader != null) {
                    Integer styleIndex = reader.integer(R.styleable.NativeAdView_avoStarRatingStyle);
                    if (styleIndex != null) {
                        switch (styleIndex) {
                            case 1:
                                style = Style.MEDIUM;
                                break;
                            case 2:
                                style = Style.LARGE;
                                break;
                            default:
                                style = Style.SMALL;
                        }

                        progressDrawable = layerDrawable(reader.getResources(), style.getIds());
                    }
                }
            }

            /**
             * Wraps the star bitmap so that only a horizontal slice starting from the start edge
             * is drawn, sized by the clip level the RatingBar sets from its progress. A null input
             * gives a null layer.
             */
            @Nullable
            private static ClipDrawable clipDrawable(@Nullable Drawable from) {
                if (from == null) {
                    return null;
                }
                return new ClipDrawable(shapeFromBitmap(toBitmap(from)), Gravity.START, ClipDrawable.HORIZONTAL);
            }

            /**
             * The style's first, second and third drawable ids become the background,
             * secondaryProgress and progress layers. RatingBar looks layers up by these android
             * ids, so the id order must match the Style order.
             */
            @NonNull
            private static Drawable layerDrawable(@NonNull Resources resources, @DrawableRes int[] drawableIds) {
                final Drawable[] layers = new Drawable[3];
                layers[0] = shapeFromDrawable(resources.getDrawable(drawableIds[0]));
                layers[1] = clipDrawable(resources.getDrawable(drawableIds[1]));
                layers[2] = clipDrawable(resources.getDrawable(drawableIds[2]));

                final LayerDrawable layerDrawable = new LayerDrawable(layers);
                layerDrawable.setId(0, android.R.id.background);
                layerDrawable.setId(1, android.R.id.secondaryProgress);
                layerDrawable.setId(2, android.R.id.progress);
                return layerDrawable;
            }

            /**
             * Paints the bitmap through a shader that repeats along x and clamps along y, inside a
             * rounded rectangle. A single star bitmap therefore tiles across whatever width the
             * bar has.
             */
            @NonNull
            private static ShapeDrawable shapeFromBitmap(@NonNull final Bitmap bitmap) {
                final ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(starSizes, null, null));
                drawable.getPaint().setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                return drawable;
            }

            /**
             * Works like shapeFromBitmap after drawing the drawable into a bitmap, but passes null
             * through.
             */
            @Nullable
            private static ShapeDrawable shapeFromDrawable(@Nullable Drawable drawable) {
                if (drawable == null) {
                    return null;
                }

                final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(starSizes, null, null));
                shapeDrawable.getPaint().setShader(new BitmapShader(toBitmap(drawable), Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
                return shapeDrawable;
            }

            /**
             * Reuses a BitmapDrawable's own bitmap when it has one. Any other drawable is drawn
             * into a new ARGB_8888 bitmap at its intrinsic size.
             */
            @NonNull
            private static Bitmap toBitmap(@NonNull final Drawable from) {
                if (from instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) from;
                    if (bitmapDrawable.getBitmap() != null) {
                        return bitmapDrawable.getBitmap();
                    }
                }

                int width = from.getIntrinsicWidth();
                int height = from.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, and createBitmap needs positive
                // sizes, so non-positive sizes become 1. A 32 by -1 drawable becomes a 32 by 1
                // bitmap.
                width = width <= 0 ? 1 : width;
                height = height <= 0 ? 1 : height;

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must cover the canvas before drawing, or the drawable has no area to
                // draw into.
                from.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                from.draw(canvas);
                return bitmap;
            }


            /**
             * Does nothing without a style. The bar must already have layout params, since their
             * width and height are overwritten.
             */
            public void apply(@NonNull RatingBar ratingBar) {
                if (style != null) {
                    if (progressDrawable == null) {
                        progressDrawable = layerDrawable(ratingBar.getResources(), style.getIds());
                    }

                    ViewGroup.LayoutParams layoutParams = ratingBar.getLayoutParams();
                    int pixelSize = style.getPixelSize(ratingBar.getContext());
                    // The width fits the current number of stars side by side at the style's pixel
                    // size. With 5 stars at 48 pixels the bar becomes 240 by 48.
                    layoutParams.width = ratingBar.getNumStars() * pixelSize;
                    layoutParams.height = pixelSize;
                    ratingBar.setLayoutParams(layoutParams);

                    ratingBar.setProgressDrawable(progressDrawable);
                }
            }

            /**
             * Copies only a non-null style and drawable from the other rating.
             */
            public void setFields(@Nullable StarRating starRating) {
                if (starRating != null) {
                    if (starRating.style != null) {
                        style = starRating.style;
                    }
                    if (starRating.progressDrawable != null) {
                        progressDrawable = starRating.progressDrawable;
                    }
                }
            }

            /**
             * The drawable is built from this style on the next apply, but only if none has been
             * built yet.
             */
            public StarRating setStarRatingStyle(@NonNull Style value) {
                style = value;
                return this;
            }

            /**
             * Each constant pairs a dimension resource giving the pixel size of one star with
             * three drawable ids, in the layer order layerDrawable expects.
             */
            public enum Style {
                SMALL(R.dimen.avo_nativead_rating_star_small,
                        R.drawable.avo_nativead_star_empty_10dp,
                        R.drawable.avo_nativead_star_half_fill_10dp,
                        R.drawable.avo_nativead_star_fill_10dp),

                MEDIUM(R.dimen.avo_nativead_rating_star_medium,
                        R.drawable.avo_nativead_star_empty_16dp,
                        R.drawable.avo_nativead_star_half_fill_16dp,
                        R.drawable.avo_nativead_star_fill_16dp),

                LARGE(R.dimen.avo_nativead_rating_star_large,
                        R.drawable.avo_nativead_star_empty_22dp,
                        R.drawable.avo_nativead_star_half_fill_22dp,
                        R.drawable.avo_nativead_star_fill_22dp);

                @DimenRes
                private final int sizeRes;

                @NonNull
                private final int[] ids;

                Style(@DimenRes int sizeRes, @NonNull @DrawableRes int... ids) {
                    this.sizeRes = sizeRes;
                    this.ids = ids;
                }

                /**
                 * Returns the constant's own array, not a copy, so changing it affects every later
                 * use.
                 */
                @NonNull
                public int[] getIds() {
                    return ids;
                }

                /**
                 * Resolved through the context's resources on each call, so the pixel value
                 * follows that context's display metrics.
                 */
                public int getPixelSize(@NonNull Context context) {
                    return context.getResources().getDimensionPixelSize(sizeRes);
                }
            }
        }

        /**
         * Text styling for the ad marker, plus a default text used only when the label is still
         * empty after styling.
         */
        public static class AdAttribution extends Text<AdAttribution> {

            @Nullable
            private CharSequence defaultText;

            @Nullable
            @StringRes
            private Integer defaultTextRes;

            public AdAttribution() {
            }

            /**
             * Only typeface, size, color and the default text are read from XML for this asset;
             * there are no margins or max ems.
             */
            public AdAttribution(@Nullable TypedArrayReader reader) {
                super(reader, new Indexes()
                        .typeface(R.styleable.NativeAdView_avoAdAttributionTypeface)
                        .textSize(R.styleable.NativeAdView_avoAdAttributionTextSize)
                        .textColor(R.styleable.NativeAdView_avoAdAttributionTextColor));
                if (reader != null) {
                    defaultText = reader.text(R.styleable.NativeAdView_avoAdAttributionDefaultText);
                }
            }

            @NonNull
            AdAttribution asAdAttribution() {
                return this;
            }

            /**
             * A string resource default takes precedence over a text default, and neither replaces
             * existing text.
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                if (TextUtils.isEmpty(textView.getText())) {
                    if (defaultTextRes != null) {
                        textView.setText(defaultTextRes);
                    } else if (defaultText != null) {
                        textView.setText(defaultText);
                    }
                }
            }

            @NonNull
            @Override
            AdAttribution self() {
                return asAdAttribution();
            }

            @NonNull
            public AdAttribution setDefaultText(@StringRes int resId) {
                defaultTextRes = resId;
                return this;
            }

            @NonNull
            public AdAttribution setDefaultText(@NonNull CharSequence text) {
                defaultText = text;
                return this;
            }

            /**
             * Copies each non-null style value and default text from the other attribution and
             * leaves the rest unchanged.
             */
            public void setFields(@Nullable AdAttribution adAttribution) {
                if (adAttribution != null) {

                    if (adAttribution.textColor != null) {
                        textColor = adAttribution.textColor;
                    }
                    if (adAttribution.typeface != null) {
                        typeface = adAttribution.typeface;
                    }
                    if (adAttribution.textSize != null) {
                        textSize = adAttribution.textSize;
                    }

                    if (adAttribution.defaultText != null) {
                        defaultText = adAttribution.defaultText;
                    }
                    if (adAttribution.defaultTextRes != null) {
                        defaultTextRes = adAttribution.defaultTextRes;
                    }
                }
            }
        }

        /**
         * Title styling with typeface, size and color, plus max ems from SizedText.
         */
        public static class Title extends SizedText<Title> {

            public Title() {
            }

            /**
             * Indexes here is SizedText's nested class, which hides Text's, so the max ems index
             * can be given.
             */
            public Title(@Nullable TypedArrayReader reader) {
                super(reader, new Indexes()
                        .typeface(R.styleable.NativeAdView_avoTitleTypeface)
                        .textSize(R.styleable.NativeAdView_avoTitleTextSize)
                        .textColor(R.styleable.NativeAdView_avoTitleTextColor)
                        .maxLengthEms(R.styleable.NativeAdView_avoTitleMaxLengthEms));
            }

            @NonNull
            Title asTitle() {
                return this;
            }

            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
            }

            @NonNull
            @Override
            Title self() {
                return asTitle();
            }

            /**
             * Copies non-null color, typeface and size from the other title.
             */
            @Override
            public void setFields(@Nullable Title title) {
                if (title != null) {
                    if (title.textColor != null) {
                        textColor = title.textColor;
                    }
                    if (title.typeface != null) {
                        typeface = title.typeface;
                    }
                    if (title.textSize != null) {
                        textSize = title.textSize;
                    }
                }
            }


        }

        /**
         * Description styling with text settings and margins.
         */
        public static class Description extends SizedText<Description> {

            @NonNull
            private final Margin margin;

            public Description() {
                margin = new Margin();
            }

            /**
             * XML supplies only the left and right margins, stored as start and end.
             */
            public Description(@Nullable TypedArrayReader reader) {
                super(reader, new Indexes()
                        .typeface(R.styleable.NativeAdView_avoDescriptionTypeface)
                        .textSize(R.styleable.NativeAdView_avoDescriptionTextSize)
                        .textColor(R.styleable.NativeAdView_avoDescriptionTextColor)
                        .maxLengthEms(R.styleable.NativeAdView_avoDescriptionMaxLengthEms));

                margin = new Margin.Builder()
                        .setStart(R.styleable.NativeAdView_avoDescriptionMarginLeft)
                        .setEnd(R.styleable.NativeAdView_avoDescriptionMarginRight)
                        .toMargin(reader);
            }

            @NonNull
            Description asDescription() {
                return this;
            }

            /**
             * Margins are applied after the text styling, and the text view must have margin
             * layout params.
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                margin.applyTo(textView);
            }

            @NonNull
            @Override
            Description self() {
                return asDescription();
            }

            /**
             * Copies non-null text settings and each non-null margin side from the other
             * description.
             */
            public void setFields(@Nullable Description description) {
                if (description != null) {

                    if (description.textColor != null) {
                        textColor = description.textColor;
                    }
                    if (description.typeface != null) {
                        typeface = description.typeface;
                    }
                    if (description.textSize != null) {
                        textSize = description.textSize;
                    }

                    if (description.margin.bottom != null) {
                        margin.bottom = description.margin.bottom;
                    }
                    if (description.margin.top != null) {
                        margin.top = description.margin.top;
                    }
                    if (description.margin.end != null) {
                        margin.end = description.margin.end;
                    }
                    if (description.margin.start != null) {
                        margin.start = description.margin.start;
                    }
                }
            }

            @NonNull
            public Description setMarginLeft(int pixels) {
                this.margin.start = pixels;
                return this;
            }

            @NonNull
            public Description setMarginRight(int pixels) {
                this.margin.end = pixels;
                return this;
            }
        }

        /**
         * Call-to-action styling: text settings, four margins, a background and a default text.
         */
        public static class CallToAction extends SizedText<CallToAction> {

            @Nullable
            private Integer backgroundColor;

            @Nullable
            private Integer backgroundResource;

            @NonNull
            private final Margin margin;

            @Nullable
            private CharSequence defaultText;

            @Nullable
            @StringRes
            private Integer defaultTextRes;

            public CallToAction() {
                margin = new Margin();
            }

            /**
             * All four margins come from XML, along with the background color, background resource
             * and default text. A string-resource default can only be set in code.
             */
            public CallToAction(@Nullable TypedArrayReader reader) {
                super(reader, new Indexes()
                        .typeface(R.styleable.NativeAdView_avoCallToActionTypeface)
                        .textSize(R.styleable.NativeAdView_avoCallToActionTextSize)
                        .textColor(R.styleable.NativeAdView_avoCallToActionTextColor)
                        .maxLengthEms(R.styleable.NativeAdView_avoCallToActionMaxLengthEms));

                margin = new Margin.Builder()
                        .setStart(R.styleable.NativeAdView_avoCallToActionMarginLeft)
                        .setEnd(R.styleable.NativeAdView_avoCallToActionMarginRight)
                        .setTop(R.styleable.NativeAdView_avoCallToActionMarginTop)
                        .setBottom(R.styleable.NativeAdView_avoCallToActionMarginBottom)
                        .toMargin(reader);
                if (reader != null) {
                    backgroundColor = reader.color(R.styleable.NativeAdView_avoCallToActionBackgroundColor);
                    backgroundResource = reader.resourceId(R.styleable.NativeAdView_avoCallToActionBackgroundResource);
                    defaultText = reader.text(R.styleable.NativeAdView_avoCallToActionDefaultText);
                }
            }

            @NonNull
            CallToAction asCallToAction() {
                return this;
            }

            /**
             * The background color is set before the background resource, so when both are given
             * the resource replaces the color. The default text fills the view only when it is
             * empty, with the string resource taking precedence.
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                margin.applyTo(textView);

                if (backgroundColor != null) {
                    textView.setBackgroundColor(backgroundColor);
                }
                if (backgroundResource != null) {
                    textView.setBackgroundResource(backgroundResource);
                }
                if (TextUtils.isEmpty(textView.getText())) {
                    if (defaultTextRes != null) {
                        textView.setText(defaultTextRes);
                    } else if (defaultText != null) {
                        textView.setText(defaultText);
                    }
                }
            }

            @NonNull
            @Override
            CallToAction self() {
                return asCallToAction();
            }

            @NonNull
            public CallToAction setBackgroundColor(@ColorInt int color) {
                this.backgroundColor = color;
                return this;
            }

            @NonNull
            public CallToAction setBackgroundResource(@DrawableRes int resourceId) {
                this.backgroundResource = resourceId;
                return this;
            }

            @NonNull
            public CallToAction setDefaultText(@StringRes int resId) {
                defaultTextRes = resId;
                return this;
            }

            @NonNull
            public CallToAction setDefaultText(@NonNull CharSequence text) {
                defaultText = text;
                return this;
            }

            /**
             * Copies every non-null value, including each margin side, from the other call to
             * action.
             */
            public void setFields(@Nullable CallToAction callToAction) {
                if (callToAction != null) {
                    if (callToAction.textColor != null) {
                        textColor = callToAction.textColor;
                    }
                    if (callToAction.typeface != null) {
                        typeface = callToAction.typeface;
                    }
                    if (callToAction.textSize != null) {
                        textSize = callToAction.textSize;
                    }

                    if (callToAction.defaultText != null) {
                        defaultText = callToAction.defaultText;
                    }
                    if (callToAction.defaultTextRes != null) {
                        defaultTextRes = callToAction.defaultTextRes;
                    }

                    if (callToAction.backgroundColor != null) {
                        backgroundColor = callToAction.backgroundColor;
                    }
                    if (callToAction.backgroundResource != null) {
                        backgroundResource = callToAction.backgroundResource;
                    }

                    if (callToAction.margin.bottom != null) {
                        margin.bottom = callToAction.margin.bottom;
                    }
                    if (callToAction.margin.top != null) {
                        margin.top = callToAction.margin.top;
                    }
                    if (callToAction.margin.end != null) {
                        margin.end = callToAction.margin.end;
                    }
                    if (callToAction.margin.start != null) {
                        margin.start = callToAction.margin.start;
                    }
                }
            }

            /**
             * Sets all four margins to the same pixel value.
             */
            @NonNull
            public CallToAction setMargin(int pixels) {
                margin.setAll(pixels);
                return this;
            }

            @NonNull
            public CallToAction setMarginBottom(int pixels) {
                this.margin.bottom = pixels;
                return this;
            }

            @NonNull
            public CallToAction setMarginLeft(int pixels) {
                this.margin.start = pixels;
                return this;
            }

            @NonNull
            public CallToAction setMarginRight(int pixels) {
                this.margin.end = pixels;
                return this;
            }

            @NonNull
            public CallToAction setMarginTop(int pixels) {
                this.margin.top = pixels;
                return this;
            }
        }

        /**
         * Base for image-asset styling that holds a margin. T is the concrete subclass, so the
         * margin setters return that type for chaining.
         */
        protected abstract static class Image<T extends Image<T> > {

            @NonNull
            protected Margin margin;

            protected Image() {
                this.margin = new Margin();
            }

            protected Image(@NonNull Margin margin) {
                this.margin = margin;
            }

            /**
             * Subclasses call this first so the margin is set before their own layout changes.
             */
            @CallSuper
            protected void applyTo(@NonNull ImageView imageView) {
                margin.applyTo(imageView);
            }

            @NonNull
            protected abstract T self();

            public abstract void setFields(@Nullable T t);

            @NonNull
            public T setMargin(int pixels) {
                margin.setAll(pixels);
                return self();
            }

            @NonNull
            public T setMarginBottom(int pixels) {
                this.margin.bottom = pixels;
                return self();
            }

            @NonNull
            public T setMarginLeft(int pixels) {
                this.margin.start = pixels;
                return self();
            }

            @NonNull
            public T setMarginRight(int pixels) {
                this.margin.end = pixels;
                return self();
            }

            @NonNull
            public T setMarginTop(int pixels) {
                this.margin.top = pixels;
                return self();
            }
        }

        /**
         * Cover image styling: margins, an alignment given as bit flags, and a background.
         */
        public static class CoverImage extends Image<CoverImage> {

            @Nullable
            private Integer position;

            @Nullable
            private Integer backgroundColor;

            @Nullable
            private Integer backgroundResource;

            public CoverImage() {
                super();
            }

            /**
             * All four margins come from XML. The alignment is read as a flag integer whose bits
             * applyTo decodes.
             */
            public CoverImage(@Nullable TypedArrayReader reader) {
                super(new Margin.Builder()
                        .setStart(R.styleable.NativeAdView_avoCoverImageMarginLeft)
                        .setEnd(R.styleable.NativeAdView_avoCoverImageMarginRight)
                        .setTop(R.styleable.NativeAdView_avoCoverImageMarginTop)
                        .setBottom(R.styleable.NativeAdView_avoCoverImageMarginBottom)
                        .toMargin(reader));
                if (reader != null) {
                    backgroundColor = reader.color(R.styleable.NativeAdView_avoCoverImageBackgroundColor);
                    backgroundResource = reader.resourceId(R.styleable.NativeAdView_avoCoverImageBackgroundResource);
                    position = reader.integer(R.styleable.NativeAdView_avoCoverImageAlignment);
                }
            }

            /**
             * For RelativeLayout params the rule is added with -1, RelativeLayout's TRUE value, so
             * rules from several bits accumulate. LinearLayout params keep only the last gravity
             * written. Any other layout params are left as they are.
             */
            private static void applyGravity(@NonNull ViewGroup.LayoutParams lp, int gravity) {
                if (lp instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) lp).addRule(relativeRule(gravity), -1);
                }
                if (lp instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) lp).gravity = gravity;
                }
            }

            /**
             * Gravity.CENTER and any value not listed map to CENTER_IN_PARENT. From API 17 start
             * and end map to the direction-aware rules.
             */
            private static int relativeRule(int gravity) {
                switch (gravity) {
                    case Gravity.TOP:
                        return RelativeLayout.ALIGN_PARENT_TOP;
                    case Gravity.BOTTOM:
                        return RelativeLayout.ALIGN_PARENT_BOTTOM;
                    case Gravity.START:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                ? RelativeLayout.ALIGN_PARENT_START : RelativeLayout.ALIGN_PARENT_LEFT;
                    case Gravity.END:
                        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                                ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_RIGHT;
                    case Gravity.CENTER_VERTICAL:
                        return RelativeLayout.CENTER_VERTICAL;
                    case Gravity.CENTER_HORIZONTAL:
                        return RelativeLayout.CENTER_HORIZONTAL;
                    default:
                        return RelativeLayout.CENTER_IN_PARENT;
                }
            }

            @NonNull
            protected CoverImage asCoverImage() {
                return this;
            }

            @Override
            protected void applyTo(@NonNull ImageView imageView) {
                super.applyTo(imageView);

                if (position != null) {
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    // Bits are checked in this order: 1 top, 2 bottom, 4 start, 8 end, 16 center,
                    // 32 center vertical, 64 center horizontal. Position 5 (bits 1 and 4) adds
                    // both ALIGN_PARENT_TOP and the start rule in a RelativeLayout, but in a
                    // LinearLayout the gravity ends as START because the later write wins.
                    if ((position & 1) > 0) {
                        applyGravity(lp, Gravity.TOP);
                    }
                    if ((position & 2) > 0) {
                        applyGravity(lp, Gravity.BOTTOM);
                    }
                    if ((position & 4) > 0) {
                        applyGravity(lp, Gravity.START);
                    }
                    if ((position & 8) > 0) {
                        applyGravity(lp, Gravity.END);
                    }

                    if ((position & 16) > 0) {
                        applyGravity(lp, Gravity.CENTER);
                    }

                    if ((position & 32) > 0) {
                        applyGravity(lp, Gravity.CENTER_VERTICAL);
                    }
                    if ((position & 64) > 0) {
                        applyGravity(lp, Gravity.CENTER_HORIZONTAL);
                    }
                    imageView.setLayoutParams(lp);
                }

                // Color first, then resource, so a set resource replaces the color.
                if (backgroundColor != null) {
                    imageView.setBackgroundColor(backgroundColor);
                }
                if (backgroundResource != null) {
                    imageView.setBackgroundResource(backgroundResource);
                }
            }

            @NonNull
            @Override
            protected CoverImage self() {
                return asCoverImage();
            }

            @NonNull
            public CoverImage setBackgroundColor(@ColorInt int color) {
                this.backgroundColor = color;
                return this;
            }

            @SuppressWarnings("UnusedReturnValue")
            @NonNull
            public CoverImage setBackgroundResource(@DrawableRes int resourceId) {
                this.backgroundResource = resourceId;
                return this;
            }

            /**
             * Copies each non-null background, position and margin side from the other cover
             * image.
             */
            public void setFields(@Nullable CoverImage coverImage) {
                if (coverImage != null) {

                    if (coverImage.backgroundColor != null) {
                        backgroundColor = coverImage.backgroundColor;
                    }
                    if (coverImage.backgroundResource != null) {
                        backgroundResource = coverImage.backgroundResource;
                    }
                    if (coverImage.position != null) {
                        position = coverImage.position;
                    }
                    if (coverImage.margin.bottom != null) {
                        margin.bottom = coverImage.margin.bottom;
                    }
                    if (coverImage.margin.top != null) {
                        margin.top = coverImage.margin.top;
                    }
                    if (coverImage.margin.end != null) {
                        margin.end = coverImage.margin.end;
                    }
                    if (coverImage.margin.start != null) {
                        margin.start = coverImage.margin.start;
                    }
                }
            }

            /**
             * Takes the same bit flags applyTo decodes, for example 1 | 16 for top plus center.
             */
            @NonNull
            public CoverImage setPosition(int value) {
                position = value;
                return this;
            }
        }

        /**
         * Icon styling: margins plus a fixed pixel width and height.
         */
        public static class Icon extends Image<Icon> {

            @Nullable
            protected Integer width;

            @Nullable
            protected Integer height;

            public Icon() {
                super();
            }

            /**
             * XML supplies the left and right margins and the width and height in pixels.
             */
            public Icon(@Nullable TypedArrayReader reader) {
                super(new Margin.Builder()
                        .setStart(R.styleable.NativeAdView_avoIconMarginLeft)
                        .setEnd(R.styleable.NativeAdView_avoIconMarginRight)
                        .toMargin(reader)
                );
                if (reader != null) {
                    width = reader.dimensionPixelSize(R.styleable.NativeAdView_avoIconWidth);
                    height = reader.dimensionPixelSize(R.styleable.NativeAdView_avoIconHeight);
                }
            }

            @NonNull
            protected Icon asIcon() {
                return this;
            }

            /**
             * Only the dimensions that are set are changed, and the layout params are set back so
             * the new size is laid out.
             */
            @Override
            protected void applyTo(@NonNull ImageView imageView) {
                super.applyTo(imageView);

                if (width != null || height != null) {
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    if (width != null) {
                        lp.width = width;
                    }
                    if (height != null) {
                        lp.height = height;
                    }
                    imageView.setLayoutParams(lp);
                }
            }

            @NonNull
            @Override
            protected Icon self() {
                return asIcon();
            }

            /**
             * Copies non-null width, height and each margin side from the other icon.
             */
            public void setFields(@Nullable Icon icon) {
                if (icon != null) {
                    if (icon.width != null) {
                        width = icon.width;
                    }
                    if (icon.height != null) {
                        height = icon.height;
                    }
                    if (icon.margin.bottom != null) {
                        margin.bottom = icon.margin.bottom;
                    }
                    if (icon.margin.top != null) {
                        margin.top = icon.margin.top;
                    }
                    if (icon.margin.end != null) {
                        margin.end = icon.margin.end;
                    }
                    if (icon.margin.start != null) {
                        margin.start = icon.margin.start;
                    }
                }
            }

            /**
             * Null leaves the layout's height unchanged on apply.
             */
            @NonNull
            public Icon setHeight(@Nullable Integer value) {
                this.height = value;
                return this;
            }

            @NonNull
            public Icon setWidth(@Nullable Integer value) {
                this.width = value;
                return this;
            }
        }

        /**
         * Base for text-asset styling: typeface, pixel text size and color, each null when unset.
         * T is the concrete subclass, so the setters chain with its type.
         */
        protected abstract static class Text<T extends Text<T>> {

            @Nullable
            protected Typeface typeface;

            @Nullable
            protected Integer textSize;

            @Nullable
            protected Integer textColor;

            protected Text() {
            }

            /**
             * indexes carries this asset's styleable indexes. With a null reader every field stays
             * null.
             */
            protected Text(@Nullable TypedArrayReader reader, @NonNull Indexes indexes) {
                if (reader != null) {
                    typeface = reader.typeface(indexes.typefaceIndex);
                    textSize = reader.dimensionPixelSize(indexes.textSizeIndex);
                    textColor = reader.color(indexes.textColorIndex);
                }
            }

            /**
             * The text size is applied in raw pixels and only when positive, so a size of 0 leaves
             * the view's size unchanged.
             */
            @CallSuper
            public void apply(@NonNull TextView textView) {
                if (typeface != null) {
                    textView.setTypeface(typeface);
                }
                if (textSize != null && textSize > 0) {
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                if (textColor != null) {
                    textView.setTextColor(textColor);
                }
            }

            @NonNull
            abstract T self();

            public abstract void setFields(@Nullable T t);

            @NonNull
            public T setTextColor(@ColorInt int color) {
                this.textColor = color;
                return self();
            }

            @NonNull
            public T setTextSizePixels(int pixels) {
                this.textSize = pixels;
                return self();
            }

            /**
             * Null clears a typeface set earlier, so apply then leaves the view's typeface alone.
             */
            @NonNull
            public T setTypeface(@Nullable Typeface typeface) {
                this.typeface = typeface;
                return self();
            }


            /**
             * Styleable indexes for the three text attributes. An index never set stays 0.
             */
            protected static class Indexes {

                protected int typefaceIndex;
                protected int textSizeIndex;
                protected int textColorIndex;

                @NonNull
                protected Indexes typeface(int value) {
                    typefaceIndex = value;
                    return this;
                }

                @NonNull
                protected Indexes textSize(int value) {
                    textSizeIndex = value;
                    return this;
                }

                @NonNull
                protected Indexes textColor(int value) {
                    textColorIndex = value;
                    return this;
                }
            }
        }

        /**
         * Adds a maximum width in ems to the Text styling.
         */
        protected abstract static class SizedText<T extends SizedText<T>> extends Text<T> {

            @Nullable
            private Integer maxLengthEms;

            protected SizedText() {
            }

            /**
             * Copies its own indexes into Text.Indexes for the superclass, then reads max ems. -1
             * or an absent attribute leaves it null.
             */
            protected SizedText(@Nullable TypedArrayReader reader, @NonNull Indexes indexes) {
                super(reader, new Text.Indexes()
                        .typeface(indexes.typefaceIndex)
                        .textSize(indexes.textSizeIndex)
                        .textColor(indexes.textColorIndex));
                if (reader != null) {
                    maxLengthEms = reader.integer(indexes.maxLengthEmsIndex);
                }
            }

            /**
             * Max ems is applied after the base styling, and only when set.
             */
            @Override
            public void apply(@NonNull TextView textView) {
                super.apply(textView);
                if (maxLengthEms != null) {
                    textView.setMaxEms(maxLengthEms);
                }
            }

            @NonNull
            public T setMaxLengthEms(int value) {
                this.maxLengthEms = value;
                return self();
            }

            /**
             * Hides Text.Indexes inside SizedText subclasses, so their new Indexes() calls build
             * this four-index form.
             */
            protected static class Indexes {

                protected int typefaceIndex;
                protected int textSizeIndex;
                protected int textColorIndex;
                protected int maxLengthEmsIndex;

                @NonNull
                protected Indexes typeface(int value) {
                    typefaceIndex = value;
                    return this;
                }

                @NonNull
                protected Indexes textSize(int value) {
                    textSizeIndex = value;
                    return this;
                }

                @NonNull
                protected Indexes textColor(int value) {
                    textColorIndex = value;
                    return this;
                }

                @NonNull
                protected Indexes maxLengthEms(int value) {
                    maxLengthEmsIndex = value;
                    return this;
                }
            }
        }
    }

    public interface Builder {

        /**
         * Creates native ad view.
         *
         * @param context         {@link Context} to use
         * @param containerAdView the parent view group, may be {@code null}
         * @return native ad view created
         */
        @NonNull
        NativeAdView createAdView(@NonNull Context context, @Nullable ViewGroup containerAdView);
    }

    // Pairs a media view with whether it takes clicks. The private constructor means it is built
    // only through its Builder, which never builds one without a media view.
    public static class MediaParams {

        final boolean clickable;

        @NonNull
        final View mediaView;


        private MediaParams(@NonNull View mediaView, boolean clickable) {
            this.mediaView = mediaView;
            this.clickable = clickable;
        }

        public static class Builder {

            boolean clickable;

            @Nullable
            View mediaView;

            /**
             * Returns null when no media view was set. renderAdData treats null media params as no
             * media, so the cover image is shown instead.
             */
            @Nullable
            public MediaParams build() {
                if (mediaView == null) {
                    return null;
                }

                return new MediaParams(mediaView, clickable);
            }

            /**
             * Defaults to false. When true, renderAdData records it and getClickableViews includes
             * the media container.
             */
            @NonNull
            public Builder setClickable(boolean value) {
                clickable = value;
                return this;
            }

            @NonNull
            public Builder setMediaView(@Nullable View value) {
                mediaView = value;
                return this;
            }
        }
    }
}
