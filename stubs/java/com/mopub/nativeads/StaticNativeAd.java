package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for MoPub's static native ad (MoPub is not served): title, text, images, call to
 * action and star rating, which MoPubStaticNativeAdRenderer puts into the bound views.
 */
public abstract class StaticNativeAd extends BaseNativeAd implements ClickInterface, ImpressionInterface {
    /**
     * Unlike MoPub's StaticNativeAd, this one keeps no click destination and no extras map, so a
     * subclass such as StaticAdEvent.Ad holds its own destination.
     */
    private String title;
    private String text;
    private String iconImageUrl;
    private String mainImageUrl;
    private String callToAction;
    private Double starRating;
    private String privacyInformationIconClickThroughUrl;
    private boolean impressionRecorded;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final String getIconImageUrl() {
        return iconImageUrl;
    }

    public final void setIconImageUrl(String iconImageUrl) {
        this.iconImageUrl = iconImageUrl;
    }

    public final String getMainImageUrl() {
        return mainImageUrl;
    }

    public final void setMainImageUrl(String mainImageUrl) {
        this.mainImageUrl = mainImageUrl;
    }

    public final String getCallToAction() {
        return callToAction;
    }

    public final void setCallToAction(String callToAction) {
        this.callToAction = callToAction;
    }

    public final Double getStarRating() {
        return starRating;
    }

    public final void setStarRating(Double starRating) {
        this.starRating = starRating;
    }

    public final String getPrivacyInformationIconClickThroughUrl() {
        return privacyInformationIconClickThroughUrl;
    }

    public final void setPrivacyInformationIconClickThroughUrl(String url) {
        this.privacyInformationIconClickThroughUrl = url;
    }

    @Override
    public final boolean isImpressionRecorded() {
        return impressionRecorded;
    }

    @Override
    public final void setImpressionRecorded() {
        impressionRecorded = true;
    }

    @Override
    public void prepare(View view) {
    }

    @Override
    public void clear(View view) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void handleClick(View view) {
    }

    @Override
    public void recordImpression(View view) {
    }
}
