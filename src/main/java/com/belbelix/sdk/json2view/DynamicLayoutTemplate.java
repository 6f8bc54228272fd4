/*
 * Immutable record of up to three JSON layouts for one URL (landscape, portrait, default), with an
 * optional ETag and an absolute expiry time. A Builder fills it from blank, from an existing
 * template through newBuilder, or from stored JSON, and setLayouts sorts raw layouts by each one's
 * meta.orientation. asJson writes the same keys the JSON Builder constructor reads, so a template
 * can round-trip through storage. getLayout picks a layout for the device orientation and falls
 * back to the default one.
 */
package com.belbelix.sdk.json2view;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicLayoutTemplate {

    @NonNull
    private final String url;

    @Nullable
    private final String eTag;

    /**
     * Compared against System.currentTimeMillis, so this is an epoch time in milliseconds; null
     * means the template never expires.
     */
    @Nullable
    private final Long expiration;

    @Nullable
    @VisibleForTesting
    final JSONObject landscapeLayout;

    @Nullable
    @VisibleForTesting
    final JSONObject portraitLayout;

    @Nullable
    @VisibleForTesting
    final JSONObject defaultLayout;

    private DynamicLayoutTemplate(@NonNull String _url,
                                  @Nullable String _eTag,
                                  @Nullable Long _expiration,
                                  @Nullable JSONObject _landscapeLayout,
                                  @Nullable JSONObject _portraitLayout,
                                  @Nullable JSONObject _defaultLayout) {
        url = _url;
        eTag = _eTag;
        expiration = _expiration;
        landscapeLayout = _landscapeLayout;
        portraitLayout = _portraitLayout;
        defaultLayout = _defaultLayout;
    }

    private boolean isExpired() {
        // Expiry is inclusive: with expiration 1000, a clock reading of exactly 1000 already
        // counts as expired.
        return expiration != null && System.currentTimeMillis() >= expiration;
    }

    @NonNull
    private JSONObject toJson(@NonNull JSONObject json) throws JSONException {
        json.put("url", url);
        // JSONObject.put with a null value removes the key, so null fields are simply absent from
        // the output and read back as null by the JSON Builder.
        json.put("etag", eTag);
        json.put("expiration", expiration);
        json.put("landscape", landscapeLayout);
        json.put("portrait", portraitLayout);
        json.put("default", defaultLayout);
        return json;
    }

    @NonNull
    public JSONObject asJson() throws JSONException {
        return toJson(new JSONObject());
    }

    @Nullable
    public String getETag() {
        return eTag;
    }

    @Nullable
    public JSONObject getLayout(int orientation) {
        // The fallback goes only to the default layout: landscape requested with no landscape
        // layout returns defaultLayout, even if a portrait layout exists, and that result may
        // itself be null.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && landscapeLayout != null) {
            return landscapeLayout;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && portraitLayout != null) {
            return portraitLayout;
        } else {
            return defaultLayout;
        }
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    public boolean hasLayout() {
        return landscapeLayout != null || portraitLayout != null || defaultLayout != null;
    }

    public boolean isValid() {
        // A template needs at least one layout and an unexpired time; one with no expiration stays
        // valid forever.
        return hasLayout() && !isExpired();
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        @Nullable
        private String url;

        @Nullable
        private String eTag;

        @Nullable
        private Long expiration;

        @Nullable
        private JSONObject landscapeLayout;

        @Nullable
        private JSONObject portraitLayout;

        @Nullable
        private JSONObject defaultLayout;

        public Builder() {

        }

        private Builder(@NonNull DynamicLayoutTemplate template) {
            url = template.url;
            eTag = template.eTag;
            expiration = template.expiration;
            landscapeLayout = template.landscapeLayout;
            portraitLayout = template.portraitLayout;
            defaultLayout = template.defaultLayout;
        }

        public Builder(@NonNull JSONObject json) {
            // The null fallback keeps a missing key as null instead of an empty string.
            url = json.optString("url", null);
            eTag = json.optString("etag", null);
            // -1 marks an absent key, so a stored expiration of exactly -1 is also read back as no
            // expiry.
            if (json.optLong("expiration", -1) != -1) {
                expiration = json.optLong("expiration");
            }
            landscapeLayout = json.optJSONObject("landscape");
            portraitLayout = json.optJSONObject("portrait");
            defaultLayout = json.optJSONObject("default");
        }

        @NonNull
        public Builder setExpiration(@Nullable Long _expiration) {
            this.expiration = _expiration;
            return this;
        }

        @NonNull
        public Builder setETag(@Nullable String _eTag) {
            this.eTag = _eTag;
            return this;
        }

        @NonNull
        public Builder setUrl(@Nullable String _url) {
            this.url = _url;
            return this;
        }

        @NonNull
        public Builder setLayouts(@NonNull JSONArray layouts) {
            // Each layout is kept whole, meta included. Entries that are not objects, lack meta or
            // name another orientation are skipped; a later entry with the same orientation
            // replaces an earlier one, and slots with no match keep their previous value.
            for (int i = 0; i < layouts.length(); i++) {
                JSONObject template = layouts.optJSONObject(i);
                if (template != null) {
                    JSONObject meta = template.optJSONObject("meta");
                    if (meta != null) {
                        String orientation = meta.optString("orientation");
                        if ("LANDSCAPE".equalsIgnoreCase(orientation)) {
                            this.landscapeLayout = template;
                        } else if ("PORTRAIT".equalsIgnoreCase(orientation)) {
                            this.portraitLayout = template;
                        } else if ("DEFAULT".equalsIgnoreCase(orientation)) {
                            this.defaultLayout = template;
                        }
                    }
                }
            }

            return this;
        }

        @Nullable
        public DynamicLayoutTemplate build() {
            // TextUtils.isEmpty covers both null and "", so a template cannot exist without a URL.
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            return new DynamicLayoutTemplate(
                    url,
                    eTag,
                    expiration,
                    landscapeLayout,
                    portraitLayout,
                    defaultLayout
            );
        }
    }
}
