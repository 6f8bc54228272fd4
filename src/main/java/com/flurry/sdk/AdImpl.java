package com.flurry.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one AdUnit for one ad unit section. The constructor rejects a null ad unit, and when a
 * tracking config exists it publishes tracking attributes on the session.
 */
public class AdImpl implements Ad {
    private static final String TAG = AdImpl.class.getSimpleName();

    b A;
    a B;
    String packageName;
    double D;
    String E;
    oh F;
    String G;
    String H;
    int I;
    int J;
    int K;
    int L;
    int M;
    int N;
    int O;
    private String adUnitSectionId;
    private String instanceId;
    private AdSession session;
    private AudioManager audioManager = null;
    private WeakReference<View> U;
    private boolean V = true;
    private boolean partialViewFired = false;
    private boolean X = false;

    // Fires the partial viewability event once per ad.
    private final AdTask partialViewTask = new AdTask() {
        @Override public final void run() {
            if (!AdImpl.this.partialViewFired) {
                AdUnit adUnit = AdImpl.this.session.getController().adUnit;

                AdLogger.log(4, AdImpl.TAG, "Fire partial viewability for AdUnitId: " + adUnit.id + "for AdUnit: " + adUnit.toString());

                AdEventType eventType = AdEventType.EV_PARTIAL_VIEWED;
                Map<String, String> params = Collections.emptyMap();
                AdLogger.log(4, AdImpl.TAG, "Sending EventType:" + eventType + " for AdUnitId:" + AdImpl.this.adUnit.id
                        + " for AdUnitSection:" + AdImpl.this.adUnitSectionId);
                Map<String, String> newParams = params; if (newParams == null) {
                    newParams = new HashMap<>();
                }

                AdImpl.this.session.getController().setEventTarget(AdImpl.this.adUnitSectionId, AdImpl.this.adUnit.id);

                AdEventLogger.logEvent(eventType, newParams, AdImpl.this.session.getContext(), AdImpl.this.session, AdImpl.this.session.getController(), 0);

                // Set only after AdEventLogger.logEvent returns, so if recording or sending throws, a
                // later call tries again.
                AdImpl.this.partialViewFired = true;
            }
        }
    };

    private ParamMap Z;
    public boolean a_4 = false;
    private String aa;
    private final long creationTime;
    private WeakReference<View> ac;
    public int b = 0;
    AdUnit adUnit;
    int type;
    String e;
    int f;
    String g;
    String h;
    String i;
    String j;
    String k;
    String l;
    String m;
    on n;
    String o;
    List<String> p;
    cl q;
    cl r;
    cl s;
    cl t;
    cl u;
    String id;
    String w;
    URL x;
    String y;
    int z;

    public static final class a {
        private String name;
        private String value;
        private String extra;
        private String d;

        public a(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public a(String name, String value, String extra) {
            this.name = name;
            this.value = value;
            this.extra = extra;
            this.d = null;
        }
    }

    public static final class b {
        private final URL url;

        private final int width;
        private final int height;

        private final String title;
        private final String description;
        private final String sponsor;
        private final String iconUrl;
        private final String imageUrl;
        private final String trackingUrl;

        private final int duration;
        private final int skipOffset;
        private final URL videoUrl;
        private final String endCardUrl;

        private final String adFormat;
        private final String[] tags;

        public b(
                URL url,
                int width,
                int height,
                String title,
                String description,
                String sponsor,
                String iconUrl,
                String imageUrl,
                String trackingUrl,
                int duration,
                int skipOffset,
                URL videoUrl,
                String endCardUrl,
                String adFormat,
                String[] tags) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.title = title;
            this.description = description;
            this.sponsor = sponsor;
            this.iconUrl = iconUrl;
            this.imageUrl = imageUrl;
            this.trackingUrl = trackingUrl;
            this.duration = duration;
            this.skipOffset = skipOffset;
            this.videoUrl = videoUrl;
            this.endCardUrl = endCardUrl;
            this.adFormat = adFormat;
            this.tags = tags;
        }
    }

    public AdImpl(AdUnit adUnit, AdSession session, String adUnitSectionId) {
        // A fresh random UUID for each instance, so two AdImpl objects built from the same ad unit
        // still differ here.
        instanceId = UUID.randomUUID().toString();

        this.adUnitSectionId = adUnitSectionId;

        U = new WeakReference<>(null);

        V = true;
        partialViewFired = false;

        X = false;

        z = 0;
        ac = new WeakReference<>(null);
        K = -2;

        // A null ad unit is rejected before any use, because every accessor below dereferences
        // adUnit.
        if (adUnit == null) {
            throw new IllegalArgumentException("AdUnit is null while creating internal adUnit.");
        }
        // Must be assigned before the attribute block, which reads it through getAdType(),
        // getTemplateJson() and getProperty(String).
        this.adUnit = adUnit;
        this.session = session;

        // Without a tracking config, no attributes are built and the session's existing map is
        // left unchanged.
        AdTrackingConfig validatedAdTrackingConfig = AdTracking.getInstance().config;
        if (validatedAdTrackingConfig != null) {
            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put(AdTrackingConfig.Attribute.SDK_NAME.key, validatedAdTrackingConfig.getSdkName());
            attributes.put(AdTrackingConfig.Attribute.SDK_VERSION.key, validatedAdTrackingConfig.getSdkVersion());
            attributes.put(AdTrackingConfig.Attribute.API_KEY.key, validatedAdTrackingConfig.getApiKey());
            attributes.put(AdTrackingConfig.Attribute.APP_ID.key, validatedAdTrackingConfig.getAppId());

            attributes.put(AdTrackingConfig.Attribute.AD_TYPE.key, this.getAdType());
            attributes.put(AdTrackingConfig.Attribute.ADUNIT_ID.key, this.adUnitSectionId);

            JSONObject jsonObject;
            // Malformed JSON falls back to an empty object, so every optString below yields null.
            try {
                jsonObject = new JSONObject(this.getTemplateJson());
            } catch (JSONException e) {
                AdLogger.log(4, TAG, "Error parsing JSON: " + e);
                jsonObject = new JSONObject();
            }

            // With a null fallback, absent keys put null values into the attributes map.
            String displayType = jsonObject.optString("displayType", null);
            String layoutType = jsonObject.optString("layoutType", null);

            int adUnitDisplayType = AdTracking.getDisplayTypeCode(displayType);
            AdTracking.logConfig();

            attributes.put(AdTrackingConfig.Attribute.AD_UNIT_DISPLAY_TYPE.key, adUnitDisplayType);
            attributes.put(AdTrackingConfig.Attribute.AD_INVENTORY_SOURCE_ID.key, jsonObject.optString("inventorySourceId", null));
            attributes.put(AdTrackingConfig.Attribute.AD_TEMPLATE.key, 0);

            // ad metadata
            attributes.put(AdTrackingConfig.Attribute.AD_ID.key, jsonObject.optString("id", null));

            // 102 for video, 100 for image, 101 otherwise
            final int adMediaType;
            // Checks run in order, so an ad with both videoUrl and secHqImage counts as video,
            // 102.
            if (getProperty("videoUrl") != null) {
                adMediaType = 102;
            } else if (getProperty("secHqImage") != null ) {
                adMediaType = 100;
            } else {
                adMediaType = 101;
            }
            attributes.put(AdTrackingConfig.Attribute.AD_MEDIA_TYPE.key, adMediaType);

            // Replaces the map on the session's ad unit. When several AdImpl objects share one
            // session, as in AdSectionImpl, the last one constructed wins.
            session.getController().adUnit.trackingAttributes = attributes;
        }

        // Dereferences session even without a tracking config, so a null session throws here.
        this.audioManager = (AudioManager) session.getContext().getSystemService(Context.AUDIO_SERVICE);

        this.Z = new ParamMap();
        this.Z.put("FEEDBACK_STATE", 0);

        // elapsedRealtime is monotonic, so the creation time is unaffected by wall-clock changes.
        creationTime = SystemClock.elapsedRealtime();

    }

    /**
     * Retrieves an AdProperty with the input name, if it exists.
     *
     * @param key the name of the ad property to retrieve
     * @return an AdProperty describing the ad property, or {@code null} if no such property exists
     */
    @Override public final AdProperty getProperty(final String key) {
        // Null or empty keys return null without scanning the properties.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Linear scan where the first matching name wins if names repeat. Each call returns a new
        // AdProperty.
        for (AdUnitProperty propertyNode : adUnit.getProperties()) {
            if (propertyNode.name.equals(key)) {
                return new AdProperty(propertyNode);
            }
        }

        return null;
    }

    /**
     * Retrieves the type of ad.
     *
     * @return the string representation of the ad type
     */
    public final String getAdType() {
        return this.adUnit.creative.adType;
    }

    @Override public final int getType() {
        return this.type;
    }

    @Override public final String getTemplateJson() {
        return this.adUnit.creative.template.json;
    }

    @Override public final long d() {
        return this.adUnit.creative.n;
    }

    @Override public final int e() {
        return this.adUnit.creative.o;
    }

    @Override public final String f() {
        return this.g;
    }

    @Override public final String g() {
        return this.aa;
    }

    @Override public final String h() {
        return this.k;
    }

    @Override public final String i() {
        return this.m;
    }

    @Override public final String j() {
        return this.l;
    }

    @Override public final String getId() {
        return this.id;
    }

    @Override public final String getPackageName() {
        return this.packageName;
    }

    @Override public String toString() {
        return "{" + "Ad[type=" + getAdType() + "]}";
    }
}
