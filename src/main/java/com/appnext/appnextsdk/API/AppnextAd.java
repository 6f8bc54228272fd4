/*
 * Holds one immutable entry of the server's "apps" array. bannerId, urlClick and urlImpression are
 * required, and the constructor throws when any is absent. The other fields may be missing or JSON
 * null, and then read as null. The copy constructor lets a subclass wrap an ad that is already
 * loaded, carrying every field over.
 */
package com.appnext.appnextsdk.API;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A native ad as the Appnext ad server describes it: texts, images, store rating, the zone it was
 * served for, and where its click and impression are reported.
 */
public class AppnextAd extends com.appnext.core.AppnextAd {
    private final String adTitle;
    private final String adDescription;
    private final String imageURL;
    private final String wideImageURL;
    private final String storeRating;
    private final String buttonText;
    private final String zoneID;
    private final String clickURL;
    private final String impressionURL;

    AppnextAd(JSONObject json) throws JSONException {
        super(json.getString("bannerId"));
        adTitle = opt(json, "title");
        adDescription = opt(json, "desc");
        imageURL = opt(json, "urlImg");
        wideImageURL = opt(json, "urlImgWide");
        storeRating = opt(json, "storeRating");
        buttonText = opt(json, "buttonText");
        zoneID = opt(json, "zoneId");
        clickURL = json.getString("urlClick");
        impressionURL = json.getString("urlImpression");
    }

    protected AppnextAd(AppnextAd ad) {
        super(ad.getBannerID());
        adTitle = ad.adTitle;
        adDescription = ad.adDescription;
        imageURL = ad.imageURL;
        wideImageURL = ad.wideImageURL;
        storeRating = ad.storeRating;
        buttonText = ad.buttonText;
        zoneID = ad.zoneID;
        clickURL = ad.clickURL;
        impressionURL = ad.impressionURL;
    }

    /**
     * isNull is true both for a missing name and for a JSON null, so neither case throws. Any
     * other value is read as a string; a numeric storeRating of 4.5, for example, becomes "4.5".
     */
    private static String opt(JSONObject json, String name) throws JSONException {
        return json.isNull(name) ? null : json.getString(name);
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getAdDescription() {
        return adDescription;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getWideImageURL() {
        return wideImageURL;
    }

    public String getStoreRating() {
        return storeRating;
    }

    public String getButtonText() {
        return buttonText;
    }

    /**
     * Protected, so only subclasses reach it; a subclass can widen it to public.
     */
    protected String getZoneID() {
        return zoneID;
    }

    /**
     * Package-private: AppnextAPI's click and impression reports read these URLs.
     */
    String getClickURL() {
        return clickURL;
    }

    String getImpressionURL() {
        return impressionURL;
    }
}
