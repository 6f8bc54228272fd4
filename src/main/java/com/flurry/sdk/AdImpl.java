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
    private static final String P = AdImpl.class.getSimpleName();

    b A;
    a B;
    String C;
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
    private String Q;
    private String R;
    private AdSession S;
    private AudioManager T = null;
    private WeakReference<View> U;
    private boolean V = true;
    private boolean W = false;
    private boolean X = false;

    // Fires the partial viewability event once per ad.
    private final AdTask Y = new AdTask() {
        @Override public final void a() {
            if (!AdImpl.this.W) {
                AdUnit adUnit = AdImpl.this.S.getController().adUnit;

                AdLogger.log(4, AdImpl.P, "Fire partial viewability for AdUnitId: " + adUnit.id + "for AdUnit: " + adUnit.toString());

                AdEventType eventType = AdEventType.EV_PARTIAL_VIEWED;
                Map<String, String> params = Collections.emptyMap();
                AdLogger.log(4, AdImpl.P, "Sending EventType:" + eventType + " for AdUnitId:" + AdImpl.this.c.id
                        + " for AdUnitSection:" + AdImpl.this.Q);
                Map<String, String> newParams = params; if (newParams == null) {
                    newParams = new HashMap<>();
                }

                AdImpl.this.S.getController().setEventTarget(AdImpl.this.Q, AdImpl.this.c.id);

                AdEventLogger.logEvent(eventType, newParams, AdImpl.this.S.getContext(), AdImpl.this.S, AdImpl.this.S.getController(), 0);

                // Set only after AdEventLogger.logEvent returns, so if recording or sending throws, a
                // later call tries again.
                AdImpl.this.W = true;
            }
        }
    };

    private ParamMap Z;
    public boolean a_4 = false;
    private String aa;
    private final long ab;
    private WeakReference<View> ac;
    public int b = 0;
    AdUnit c;
    int d;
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
    String v;
    String w;
    URL x;
    String y;
    int z;

    public static final class a {
        private String a;
        private String b;
        private String c;
        private String d;

        public a(String name, String value) {
            this.a = name;
            this.b = value;
        }

        public a(String name, String value, String extra) {
            this.a = name;
            this.b = value;
            this.c = extra;
            this.d = null;
        }
    }

    public static final class b {
        private final URL a;

        private final int b;
        private final int c;

        private final String d;
        private final String e;
        private final String f;
        private final String g;
        private final String h;
        private final String i;

        private final int j;
        private final int k;
        private final URL l;
        private final String m;

        private final String n;
        private final String[] o;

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
            this.a = url;
            this.b = width;
            this.c = height;
            this.d = title;
            this.e = description;
            this.f = sponsor;
            this.g = iconUrl;
            this.h = imageUrl;
            this.i = trackingUrl;
            this.j = duration;
            this.k = skipOffset;
            this.l = videoUrl;
            this.m = endCardUrl;
            this.n = adFormat;
            this.o = tags;
        }
    }

    public AdImpl(AdUnit adUnit, AdSession session, String adUnitSectionId) {
        // A fresh random UUID for each instance, so two AdImpl objects built from the same ad unit
        // still differ here.
        R = UUID.randomUUID().toString();

        this.Q = adUnitSectionId;

        U = new WeakReference<>(null);

        V = true;
        W = false;

        X = false;

        z = 0;
        ac = new WeakReference<>(null);
        K = -2;

        // A null ad unit is rejected before any use, because every accessor below dereferences c.
        if (adUnit == null) {
            throw new IllegalArgumentException("AdUnit is null while creating internal adUnit.");
        }
        // Must be assigned before the attribute block, which reads it through a(), c() and
        // a(String).
        this.c = adUnit;
        this.S = session;

        // Without a tracking config, no attributes are built and the session's existing map is
        // left unchanged.
        AdTrackingConfig validatedAdTrackingConfig = AdTracking.getInstance().config;
        if (validatedAdTrackingConfig != null) {
            HashMap<String, Object> attributes = new HashMap<>();
            attributes.put(AdTrackingConfig.Attribute.SDK_NAME.key, validatedAdTrackingConfig.getSdkName());
            attributes.put(AdTrackingConfig.Attribute.SDK_VERSION.key, validatedAdTrackingConfig.getSdkVersion());
            attributes.put(AdTrackingConfig.Attribute.API_KEY.key, validatedAdTrackingConfig.getApiKey());
            attributes.put(AdTrackingConfig.Attribute.APP_ID.key, validatedAdTrackingConfig.getAppId());

            attributes.put(AdTrackingConfig.Attribute.AD_TYPE.key, this.a());
            attributes.put(AdTrackingConfig.Attribute.ADUNIT_ID.key, this.Q);

            JSONObject jsonObject;
            // Malformed JSON falls back to an empty object, so every optString below yields null.
            try {
                jsonObject = new JSONObject(this.c());
            } catch (JSONException e) {
                AdLogger.log(4, P, "Error parsing JSON: " + e);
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
            if (a("videoUrl") != null) {
                adMediaType = 102;
            } else if (a("secHqImage") != null ) {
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
        this.T = (AudioManager) session.getContext().getSystemService(Context.AUDIO_SERVICE);

        this.Z = new ParamMap();
        this.Z.put("FEEDBACK_STATE", 0);

        // elapsedRealtime is monotonic, so the creation time is unaffected by wall-clock changes.
        ab = SystemClock.elapsedRealtime();

    }

    /**
     * Retrieves an AdProperty with the input name, if it exists.
     *
     * @param key the name of the ad property to retrieve
     * @return an AdProperty describing the ad property, or {@code null} if no such property exists
     */
    @Override public final AdProperty a(final String key) {
        // Null or empty keys return null without scanning the properties.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // Linear scan where the first matching name wins if names repeat. Each call returns a new
        // AdProperty.
        for (AdUnitProperty propertyNode : c.getProperties()) {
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
    public final String a() {
        return this.c.creative.adType;
    }

    @Override public final int b() {
        return this.d;
    }

    @Override public final String c() {
        return this.c.creative.template.json;
    }

    @Override public final long d() {
        return this.c.creative.n;
    }

    @Override public final int e() {
        return this.c.creative.o;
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

    @Override public final String k() {
        return this.v;
    }

    @Override public final String l() {
        return this.C;
    }

    @Override public String toString() {
        return "{" + "Ad[type=" + a() + "]}";
    }
}
