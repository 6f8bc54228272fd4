package com.belbelix.sdk.nativeassets.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines model for NativeAdData object.
 */
public class NativeAdData implements NativeAssets {

    /**
     * AdData object
     */
    @NonNull
    public final AdData adData;
    /**
     * ClickUrl object
     */
    @Nullable
    public final ClickUrl clickUrl;

    /**
     * NativeAdData with fields from builder
     *
     * @param adData      AdData object
     * @param clickUrl ClickUrl object
     */
    protected NativeAdData(@NonNull final AdData adData,
                           @Nullable final ClickUrl clickUrl) {
        // Instances come from Builder, where adData is always set and clickUrl is null when
        // neither url was supplied.
        this.adData = adData;
        this.clickUrl = clickUrl;
    }

    @Nullable
    @Override
    public AdChoice getAdChoice() {
        // All asset getters read through adData. Each may return null when the asset was missing
        // or failed its builder's checks.
        return adData.adChoice;
    }

    @Nullable
    @Override
    public String getCallToAction() {
        return adData.callToAction;
    }

    @Nullable
    @Override
    public com.belbelix.sdk.nativeassets.model.ClickUrl getClickUrl() {
        return this.clickUrl;
    }

    @Nullable
    @Override
    public Image getIcon() {
        return adData.icon;
    }

    @Nullable
    @Override
    public Image getImage() {
        return adData.image;
    }

    @Nullable
    @Override
    public Rating getRating() {
        return adData.starRating;
    }

    @Nullable
    @Override
    public String getText() {
        return adData.text;
    }

    @Nullable
    @Override
    public String getTitle() {
        return adData.title;
    }

    @Nullable
    @Override
    public VastTag getVastTag() {
        // Null only when no xml was set at all. An empty xml string still yields a tag here.
        return adData.vastTag;
    }


    /**
     * Copy object and customise it
     *
     * @return Builder
     */
    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Follows {@link ClickUrl#destinationUrl} then in case of an error {@link ClickUrl#fallbackUrl}.
     */
    public void openDestinationUrl(@NonNull final Context context) {
        // No click url means both urls were empty, so a click does nothing.
        if (clickUrl != null) {
            clickUrl.openWithFallback(context);
        }
    }

    /**
     * Builder for NativeAdData
     */
    public static class Builder {

        @Nullable
        private AdData.Builder adDataBuilder;
        @Nullable
        private ClickUrl.Builder clickUrlBuilder;

        /**
         * Reads "native" for the assets, "url" for the click urls and "adChoice" for the ad
         * choice. optJSONObject skips entries that are missing or not JSON objects.
         */
        public Builder(@NonNull final JSONObject jsonObject) {
            if (jsonObject.optJSONObject("native") != null) {
                this.adDataBuilder = new AdData.Builder(jsonObject.optJSONObject("native"));
            }
            if (jsonObject.optJSONObject("url") != null) {
                this.clickUrlBuilder = new ClickUrl.Builder(jsonObject.optJSONObject("url"));
            }
            // Must stay after the "native" step, because the ad choice is attached to the builder
            // created there. Without "native" the "adChoice" is skipped.
            if (this.adDataBuilder != null && jsonObject.optJSONObject("adChoice") != null) {
                this.adDataBuilder.setAdChoice(new AdData.AdChoice.Builder(jsonObject.optJSONObject("adChoice")));
            }
        }

        /**
         * Same keys as the JSON constructor, but each value is a JSON string parsed here.
         */
        public Builder(@NonNull final Map<String, String> meta) {
            try {
                if (meta.get("native") != null) {
                    this.adDataBuilder = new AdData.Builder(new JSONObject(meta.get("native")));
                }
                if (meta.get("url") != null) {
                    this.clickUrlBuilder = new ClickUrl.Builder(new JSONObject(meta.get("url")));
                }
                // Same ordering rule as the JSON constructor: "adChoice" needs the builder created
                // from "native".
                if (this.adDataBuilder != null && meta.get("adChoice") != null) {
                    this.adDataBuilder.setAdChoice(new AdData.AdChoice.Builder(new JSONObject(meta.get("adChoice"))));
                }
            } catch (final JSONException e) {
                // Malformed JSON leaves the builder partially filled.
            }
        }

        private Builder(@NonNull final NativeAdData nativeAdData) {
            // Copy constructor for newBuilder. Both parts are rebuilt from their own builders.
            this.adDataBuilder = nativeAdData.adData.newBuilder();
            this.clickUrlBuilder = nativeAdData.clickUrl == null ?
                    null :
                    nativeAdData.clickUrl.newBuilder();
        }

        /**
         * Build object
         *
         * @return the corresponding NativeAdData
         */
        @Nullable
        public NativeAdData build() {
            // Without ad data there is nothing to show. Input lacking "native" yields null unless
            // setAdData was called.
            if (adDataBuilder == null) {
                return null;
            }

            final AdData adData = adDataBuilder.build();
            // Null when "url" was missing or both of its urls were empty.
            final ClickUrl clickUrl = clickUrlBuilder == null ?
                    null :
                    clickUrlBuilder.build();
            return new NativeAdData(adData, clickUrl);
        }

        /**
         * Setter for AdData object
         *
         * @param adData object item to be set
         * @return the corresponding Builder (self reference)
         */
        @NonNull
        public Builder setAdData(@NonNull final AdData adData) {
            // Replaces everything parsed before, including any ad choice.
            adDataBuilder = adData.newBuilder();
            return this;
        }

        /**
         * Setter for AdData object
         *
         * @param setter object item to be set
         * @return the corresponding Builder (self reference)
         */
        @NonNull
        public Builder setAdData(@NonNull final Setter<AdData.Builder> setter) {
            // Created lazily so the setter always receives a builder. The returned builder
            // replaces the current one.
            if (adDataBuilder == null) {
                adDataBuilder = new AdData.Builder();
            }
            adDataBuilder = setter.set(adDataBuilder);

            return this;
        }

    }

    /**
     * Setter interface for the {@link Builder}
     *
     * @param <T> the model we want to set
     */
    public interface Setter<T> {

        /**
         * Receives the current builder, never null. The returned builder is the one kept.
         */
        T set(@NonNull T value);

    }

    /**
     * Defines model for ClickUrl object.
     */
    public static class ClickUrl implements com.belbelix.sdk.nativeassets.model.ClickUrl {

        /**
         * Direct destination url of the advertised app or web page
         */
        @Nullable
        private final String destinationUrl;
        /**
         * Fallback url
         */
        @Nullable
        private final String fallbackUrl;

        /**
         * ClickUrl with for fields from builder
         *
         * @param destinationUrl destination url
         * @param fallbackUrl    fallback url
         */
        @VisibleForTesting
        ClickUrl(@Nullable final String destinationUrl,
                 @Nullable final String fallbackUrl) {
            // Either url may be null or empty, but Builder.build creates an instance only when at
            // least one is non-empty.
            this.destinationUrl = destinationUrl;
            this.fallbackUrl = fallbackUrl;
        }

        @NonNull
        private static Intent createViewIntent(@NonNull final String url) {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
            // application context, which otherwise throws.
            return new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /**
         * Perform start activity
         *
         * @param context,Context
         * @param url            url
         * @return true if started activity successfully flase otherwise
         */
        static boolean startActivityForUrl(@NonNull final Context context, @Nullable final String url) {
            // Reports failure without launching, so the caller can move on to the fallback.
            if (TextUtils.isEmpty(url)) {
                return false;
            }

            final Intent startupIntent = createViewIntent(url);

            try {
                // Only a missing handler is caught. Any other exception from startActivity reaches
                // the caller.
                context.startActivity(startupIntent);
            } catch (final ActivityNotFoundException e) {
                Logger.error("Cannot open " + startupIntent.toUri(0));
                return false;
            }

            return true;
        }

        /**
         * Follows {@link #destinationUrl} then in case of an error {@link #fallbackUrl}.
         *
         * @param context Android context
         */
        void openWithFallback(@NonNull final Context context) {
            // The fallback is tried only when the destination is empty or no app can open it. The
            // fallback's own result is ignored.
            if (!startActivityForUrl(context, destinationUrl)) {
                startActivityForUrl(context, fallbackUrl);
            }
        }

        @Nullable
        @Override
        public String getDestinationUrl() {
            return destinationUrl;
        }

        @Nullable
        @Override
        public String getFallbackUrl() {
            return fallbackUrl;
        }

        /**
         * Copy object and customise it
         *
         * @return Builder
         */
        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        public static class Builder {

            @Nullable
            private final String destinationUrl;
            @Nullable
            private final String fallbackUrl;

            public Builder(@NonNull final JSONObject jsonObject) {
                // Reads the keys "direct" and "fallback". A missing key leaves the field null.
                this.destinationUrl = jsonObject.optString("direct", null);
                this.fallbackUrl = jsonObject.optString("fallback", null);
            }

            public Builder(@NonNull final ClickUrl clickUrl) {
                this.destinationUrl = clickUrl.destinationUrl;
                this.fallbackUrl = clickUrl.fallbackUrl;
            }

            /**
             * Build object
             *
             * @return the corresponding ClickUrl
             */
            @Nullable
            public ClickUrl build() {
                // A click url with nothing to open is dropped. One empty url is allowed, since
                // openWithFallback then goes straight to the other.
                if (TextUtils.isEmpty(destinationUrl) && TextUtils.isEmpty(fallbackUrl)) {
                    return null;
                }
                return new ClickUrl(destinationUrl, fallbackUrl);
            }

        }
    }

    /**
     * Holder for strings describing a native ad
     */
    public static class AdData {

        /**
         * {@link AdChoice} object
         */
        @Nullable
        public final AdChoice adChoice;
        /**
         * Call to action
         */
        @Nullable
        public final String callToAction;
        /**
         * Icon {@link Image}
         */
        @Nullable
        public final Image icon;
        /**
         * Image {@link Image}
         */
        @Nullable
        public final Image image;
        /**
         * Star {@link Rating}
         */
        @Nullable
        public final Rating starRating;
        /**
         * Text
         */
        @Nullable
        public final String text;
        /**
         * Title
         */
        @Nullable
        public final String title;
        /**
         * VastTag
         */
        @Nullable
        public final VastTag vastTag;

        /**
         * AdData with fields from builder
         *
         * @param image      Image object
         * @param icon       Icon object
         * @param vastTag    VastTag object
         * @param text       string describing native ad
         * @param title      string describing native ad
         * @param adChoice   AdChoice object
         * @param starRating Rating object
         */
        private AdData(@Nullable final Image image,
                       @Nullable final Image icon,
                       @Nullable final VastTag vastTag,
                       @Nullable final String text,
                       @Nullable final String title,
                       @Nullable final String callToAction,
                       @Nullable final Rating starRating,
                       @Nullable final AdChoice adChoice) {
            // Every asset is optional. A nested builder that fails its checks returns null, and
            // the field stays null.
            this.image = image;
            this.icon = icon;
            this.vastTag = vastTag;
            this.text = text;
            this.title = title;
            this.callToAction = callToAction;
            this.starRating = starRating;
            this.adChoice = adChoice;
        }

        /**
         * Copy object and customise it
         *
         * @return Builder
         */
        @NonNull
        public Builder newBuilder() {
            return new Builder(this);
        }

        /**
         * Builder for AdData
         */
        public static class Builder {

            @Nullable
            private Image.Builder imageBuilder;
            @Nullable
            private Image.Builder iconBuilder;
            @Nullable
            private String vastXml;
            @Nullable
            private String text;
            @Nullable
            private String title;
            @Nullable
            private String callToAction;
            @Nullable
            private Rating.Builder starRatingBuilder;
            @Nullable
            private AdChoice.Builder adChoiceBuilder;

            public Builder() {
            }

            public Builder(@NonNull final JSONObject jsonObject) {
                // Only urls are read for image and icon. Size and drawable stay unset until given
                // through setImage or setIcon.
                if (jsonObject.optString("image", null) != null) {
                    this.imageBuilder = new Image.Builder().setUrl(jsonObject.optString("image", null));
                }
                if (jsonObject.optString("icon", null) != null) {
                    this.iconBuilder = new Image.Builder().setUrl(jsonObject.optString("icon", null));
                }
                // Stored as given. Build wraps it in a VastTag even when it is empty.
                this.vastXml = jsonObject.optString("vasttag", null);
                this.text = jsonObject.optString("text", null);
                this.title = jsonObject.optString("title", null);
                this.callToAction = jsonObject.optString("callToActionTitle", null);
                // -1.0 marks a missing or non-numeric rating, so a rating of exactly -1.0 is
                // dropped as well.
                if (jsonObject.optDouble("starRating", -1.0) != -1.0) {
                    // Scale is not read from JSON. Rating.Builder.build defaults it to 5.0.
                    this.starRatingBuilder = new Rating.Builder().setValue(jsonObject.optDouble("starRating"));
                }
            }

            public Builder(@NonNull final AdData adData) {
                this.imageBuilder = adData.image == null ?
                        null :
                        adData.image.newBuilder();
                this.iconBuilder = adData.icon == null ?
                        null :
                        adData.icon.newBuilder();
                // Only the xml of the tag is carried over.
                this.vastXml = adData.vastTag == null ?
                        null :
                        adData.vastTag.xml;
                this.text = adData.text;
                this.title = adData.title;
                this.callToAction = adData.callToAction;
                this.starRatingBuilder = adData.starRating == null ?
                        null :
                        adData.starRating.newBuilder();
                this.adChoiceBuilder = adData.adChoice == null ?
                        null :
                        adData.adChoice.newBuilder();
            }

            /**
             * Build object
             *
             * @return the corresponding AdData
             */
            @NonNull
            public AdData build() {
                // Always returns an object, even when every asset is null.
                return new AdData(
                        imageBuilder == null ? null : imageBuilder.build(),
                        iconBuilder == null ? null : iconBuilder.build(),
                        vastXml == null ? null : new VastTag(vastXml),
                        text,
                        title,
                        callToAction,
                        starRatingBuilder == null ? null : starRatingBuilder.build(),
                        adChoiceBuilder == null ? null : adChoiceBuilder.build()
                );
            }

            /**
             * Setter for {@link AdData#adChoice} field
             *
             * @param adChoiceBuilder object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setAdChoice(@Nullable final AdChoice.Builder adChoiceBuilder) {
                // Null removes any ad choice already parsed.
                this.adChoiceBuilder = adChoiceBuilder;
                return this;
            }

            /**
             * Setter for {@link AdData#adChoice} field
             *
             * @param setter object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setAdChoice(@NonNull final Setter<AdChoice.Builder> setter) {
                // Created lazily so the setter is always handed a builder. The returned builder
                // replaces it.
                if (adChoiceBuilder == null) {
                    this.adChoiceBuilder = new AdChoice.Builder();
                }

                this.adChoiceBuilder = setter.set(this.adChoiceBuilder);

                return this;
            }

            /**
             * Setter for {@link AdData#callToAction} field
             *
             * @param callToAction object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setCallToAction(@Nullable final String callToAction) {
                this.callToAction = callToAction;
                return this;
            }

            /**
             * Setter for {@link AdData#icon} field
             *
             * @param setter object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setIcon(@NonNull final Setter<Image.Builder> setter) {
                // Created lazily so the setter is always handed a builder.
                if (iconBuilder == null) {
                    iconBuilder = new Image.Builder();
                }

                iconBuilder = setter.set(iconBuilder);
                return this;
            }

            /**
             * Setter for {@link AdData#image} field
             *
             * @param setter object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setImage(@NonNull final Setter<Image.Builder> setter) {
                // Created lazily so the setter is always handed a builder.
                if (imageBuilder == null) {
                    imageBuilder = new Image.Builder();
                }

                imageBuilder = setter.set(imageBuilder);
                return this;
            }

            /**
             * Setter for {@link AdData#starRating} field
             *
             * @param setter object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setStarRating(@NonNull final Setter<Rating.Builder> setter) {
                // Created lazily so the setter is always handed a builder.
                if (starRatingBuilder == null) {
                    starRatingBuilder = new Rating.Builder();
                }

                starRatingBuilder = setter.set(starRatingBuilder);
                return this;
            }

            /**
             * Setter for {@link AdData#text} field
             *
             * @param text object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setText(@Nullable final String text) {
                this.text = text;
                return this;
            }

            /**
             * Setter for {@link AdData#title} field
             *
             * @param title object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setTitle(@Nullable final String title) {
                this.title = title;
                return this;
            }

            /**
             * Setter for the xml of {@link AdData#vastTag}
             *
             * @param vastXml object item to be set
             * @return the corresponding Builder (self reference)
             */
            @NonNull
            public Builder setVastXml(@NonNull final String vastXml) {
                // Replaces the xml from the input. An empty string still produces a tag in build.
                this.vastXml = vastXml;
                return this;
            }

        }

        /**
         * Defines model for AdChoice object.
         */
        public static class AdChoice implements com.belbelix.sdk.nativeassets.model.AdChoice {

            /**
             * Destination url
             */
            @NonNull
            public final String clickUrl;
            /**
             * icon Image
             */
            @NonNull
            public final Image icon;
            /**
             * icon caption
             */
            @Nullable
            public final String iconCaption;

            /**
             * AdChoice with fields from builder
             *
             * @param icon         icon image
             * @param iconCaption  icon caption
             * @param clickUrl destination url
             */
            private AdChoice(@NonNull final Image icon,
                             @Nullable final String iconCaption,
                             @NonNull final String clickUrl) {
                // Only AdChoice.Builder.build calls this, after making sure icon and clickUrl are
                // present.
                this.icon = icon;
                this.iconCaption = iconCaption;
                this.clickUrl = clickUrl;
            }

            @NonNull
            @Override
            public String getClickUrl() {
                return clickUrl;
            }

            @NonNull
            @Override
            public Image getIcon() {
                return icon;
            }

            @Nullable
            @Override
            public String getIconCaption() {
                return iconCaption;
            }

            /**
             * Copy object and customise it
             *
             * @return Builder
             */
            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            /**
             * Builder for AdChoice
             */
            public static class Builder {

                @Nullable
                private String clickUrl;
                @Nullable
                private Image.Builder iconBuilder;
                @Nullable
                private String iconCaption;

                public Builder() {
                }

                public Builder(@NonNull final JSONObject jsonObject) {
                    // Reads the keys "icon", "iconCaption" and "clickUrl". Missing keys leave the
                    // fields null.
                    if (jsonObject.optString("icon", null) != null) {
                        this.iconBuilder = new Image.Builder().setUrl(jsonObject.optString("icon", null));
                    }
                    this.iconCaption = jsonObject.optString("iconCaption", null);
                    this.clickUrl = jsonObject.optString("clickUrl", null);
                }

                public Builder(@NonNull final AdChoice adChoice) {
                    // icon is never null here, because build rejects an ad choice without one.
                    this.iconBuilder = adChoice.icon.newBuilder();
                    this.iconCaption = adChoice.iconCaption;
                    this.clickUrl = adChoice.clickUrl;
                }

                /**
                 * Build object
                 *
                 * @return the corresponding AdChoice
                 */
                @Nullable
                public AdChoice build() {
                    // An icon with no url or drawable builds to null and drops the whole ad
                    // choice, and so does an empty click url. This keeps icon and clickUrl
                    // non-null.
                    final Image image = iconBuilder == null ? null : iconBuilder.build();
                    if (image == null || TextUtils.isEmpty(clickUrl)) {
                        return null;
                    }

                    return new AdChoice(image, iconCaption, clickUrl);
                }

                /**
                 * Setter for {@link AdChoice#clickUrl} field
                 *
                 * @param clickUrl object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setClickUrl(@Nullable final String clickUrl) {
                    this.clickUrl = clickUrl;
                    return this;
                }

                /**
                 * Setter for {@link AdChoice#icon} field
                 *
                 * @param setter object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setIcon(@NonNull final Setter<Image.Builder> setter) {
                    if (iconBuilder == null) {
                        iconBuilder = new Image.Builder();
                    }

                    iconBuilder = setter.set(iconBuilder);
                    return this;
                }

                /**
                 * Setter for {@link AdChoice#iconCaption} field
                 *
                 * @param iconCaption object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setIconCaption(@Nullable final String iconCaption) {
                    this.iconCaption = iconCaption;
                    return this;
                }

            }
        }

        /**
         * Defines model for Rating object.
         */
        public static class Rating implements com.belbelix.sdk.nativeassets.model.Rating {

            /**
             * Scale
             */
            public final double scale;
            /**
             * Value
             */
            public final double value;

            /**
             * Rating with fields from builder
             *
             * @param value rating value
             * @param scale rating scale
             */
            private Rating(final double value, final double scale) {
                // No range is enforced between value and scale.
                this.value = value;
                this.scale = scale;
            }

            @Override
            public double getScale() {
                return scale;
            }

            @Override
            public double getValue() {
                return value;
            }

            /**
             * Copy object and customise it
             *
             * @return Builder
             */
            public Builder newBuilder() {
                return new Builder(this);
            }

            /**
             * Builder for Rating
             */
            public static class Builder {

                @Nullable
                private Double scale;
                @Nullable
                private Double value;

                public Builder() {
                }

                /**
                 * Private, so copies are made only through Rating.newBuilder.
                 */
                private Builder(@NonNull final Rating rating) {
                    this.value = rating.value;
                    this.scale = rating.scale;
                }

                /**
                 * Build object
                 *
                 * @return the corresponding Rating
                 */
                @Nullable
                public Rating build() {
                    // A rating needs a value. A scale alone is not enough.
                    if (this.value == null) {
                        return null;
                    }

                    if (this.scale == null) {
                        // The default scale is written back into the builder, so later builds keep
                        // 5.0 until setScale changes it. For example, value 4.2 with no scale
                        // builds Rating(4.2, 5.0).
                        this.scale = 5.0;
                    }

                    return new Rating(this.value, this.scale);
                }

                /**
                 * Setter for {@link Rating#scale} field
                 *
                 * @param scale object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setScale(@Nullable final Double scale) {
                    // Null restores the 5.0 default at build.
                    this.scale = scale;
                    return this;
                }

                /**
                 * Setter for {@link Rating#value} field
                 *
                 * @param value object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setValue(@Nullable final Double value) {
                    // Null makes build return no rating.
                    this.value = value;
                    return this;
                }

            }
        }

        /**
         * Defines model for Image object.
         */
        public static class Image implements com.belbelix.sdk.nativeassets.model.Image {

            /**
             * Optional image drawable
             */
            @Nullable
            public final Drawable drawable;
            /**
             * SizePixels of image
             */
            @Nullable
            public final SizePixels sizePixels;
            /**
             * Image url
             */
            @Nullable
            public final String url;

            /**
             * Image with fields from builder
             *
             * @param url        image url
             * @param drawable   image drawable
             * @param sizePixels image size in pixels
             */
            private Image(@Nullable final String url,
                          @Nullable final Drawable drawable,
                          @Nullable final SizePixels sizePixels) {
                this.url = url;
                this.drawable = drawable;
                this.sizePixels = sizePixels;
            }

            @Nullable
            @Override
            public Drawable getDrawable() {
                return drawable;
            }

            @Override
            public int getHeight() {
                // -1 marks an unknown size, since SizePixels is set only when both width and
                // height were given.
                return sizePixels != null ? sizePixels.height : -1;
            }

            @Nullable
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public int getWidth() {
                // Same -1 rule as getHeight.
                return sizePixels != null ? sizePixels.width : -1;
            }


            /**
             * Copy object and customise it
             *
             * @return Builder
             */
            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            /**
             * Builder for Image
             */
            public static class Builder {

                @Nullable
                private Drawable drawable;
                @Nullable
                private SizePixels.Builder sizePixelsBuilder;
                @Nullable
                private String url;

                public Builder() {
                }

                public Builder(@NonNull final Image image) {
                    // The Drawable instance is shared with the copy, not duplicated.
                    this.url = image.url;
                    this.drawable = image.drawable;

                    if (image.sizePixels != null) {
                        this.sizePixelsBuilder = image.sizePixels.newBuilder();
                    }
                }

                /**
                 * Build object
                 *
                 * @return the corresponding Image
                 */
                @Nullable
                public Image build() {
                    //One or the other should be supplied
                    if (this.drawable == null && TextUtils.isEmpty(this.url)) {
                        // The image then counts as absent: AdData leaves the field null and
                        // AdChoice is dropped.
                        return null;
                    }

                    // Size is dropped unless both width and height were set.
                    return new Image(this.url, this.drawable,
                            this.sizePixelsBuilder == null ? null : this.sizePixelsBuilder.build());
                }

                /**
                 * Setter for {@link Image#drawable} field
                 *
                 * @param bitmap object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setDrawable(@Nullable final Drawable bitmap) {
                    this.drawable = bitmap;
                    return this;
                }

                /**
                 * Setter for {@link Image#sizePixels} field
                 *
                 * @param bytes object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setSizePixels(@Nullable final SizePixels.Builder bytes) {
                    // Both width and height must be set on this builder, or the size is dropped at
                    // build.
                    this.sizePixelsBuilder = bytes;
                    return this;
                }

                /**
                 * Setter for {@link Image#url} field
                 *
                 * @param url object item to be set
                 * @return the corresponding Builder (self reference)
                 */
                @NonNull
                public Builder setUrl(@Nullable final String url) {
                    this.url = url;
                    return this;
                }
            }

            /**
             * Defines model for an Image size.
             */
            public static final class SizePixels {

                /**
                 * Height in pixels
                 */
                public final int height;

                /**
                 * Width in pixels
                 */
                public final int width;

                /**
                 * SizePixels with fields from builder
                 *
                 * @param width  image width
                 * @param height image height
                 */
                SizePixels(final int width, final int height) {
                    // Values are stored as given. Zero or negative sizes are not rejected.
                    this.width = width;
                    this.height = height;
                }

                /**
                 * @return the aspect ration of the known width and height
                 */
                public float getAspectRatio() {
                    //If height is zero then the equation has no solution.
                    // In this case the default value of 1.0F is used.
                    return height == 0 ? 1.0F : (1.0F * width / height);
                }

                @NonNull
                public Builder newBuilder() {
                    return new Builder(this);
                }

                /**
                 * Builder for SizePixels
                 */
                public static class Builder {

                    /**
                     * Height in px
                     */
                    @Nullable
                    private Integer height;
                    /**
                     * Width in px
                     */
                    @Nullable
                    private Integer width;

                    public Builder() {
                    }

                    /**
                     * Private, so copies are made only through SizePixels.newBuilder.
                     */
                    private Builder(@NonNull final SizePixels bytes) {
                        this.width = bytes.width;
                        this.height = bytes.height;
                    }

                    /**
                     * Build object
                     *
                     * @return the size object
                     */
                    @Nullable
                    public SizePixels build() {
                        // Half a size counts as no size, which makes Image report -1 for both
                        // dimensions.
                        if (width == null || height == null) {
                            return null;
                        }

                        return new SizePixels(width, height);
                    }

                    /**
                     * Setter for {@link SizePixels#height} field
                     *
                     * @param height object item to be set
                     * @return the corresponding Builder (self reference)
                     */
                    @NonNull
                    public Builder setHeight(@Nullable final Integer height) {
                        this.height = height;
                        return this;
                    }

                    /**
                     * Setter for {@link SizePixels#width} field
                     *
                     * @param width object item to be set
                     * @return the corresponding Builder (self reference)
                     */
                    @NonNull
                    public Builder setWidth(@Nullable final Integer width) {
                        this.width = width;
                        return this;
                    }
                }
            }
        }

        public static class VastTag implements com.belbelix.sdk.nativeassets.model.VastTag {

            /**
             * Raw vast tag in xml
             */
            @Nullable
            public final String xml;

            /**
             * VastTag with any fields provided
             *
             * @param xml the xml string
             */
            private VastTag(@Nullable final String xml) {
                // Holds raw xml only. The top-level AdData.VastTag adds the parsed VastModel.
                this.xml = xml;
            }

            @Override
            @Nullable
            public String getXml() {
                return xml;
            }

            /**
             * Copy object and customise it
             *
             * @return Builder
             */
            @NonNull
            public Builder newBuilder() {
                return new Builder(this);
            }

            public static class Builder {

                @Nullable
                private String xml;

                public Builder() {
                }

                public Builder(@NonNull final VastTag vastTag) {
                    this.xml = vastTag.xml;
                }

                /**
                 * Build object
                 *
                 * @return the corresponding VastTag
                 */
                @Nullable
                public VastTag build() {
                    // Null or empty xml means no tag. AdData.Builder.build constructs tags
                    // directly and skips this check.
                    return TextUtils.isEmpty(xml) ? null : new VastTag(xml);
                }

                @NonNull
                public Builder setXml(@Nullable final String value) {
                    this.xml = value;
                    return this;
                }

            }

        }

    }

}
