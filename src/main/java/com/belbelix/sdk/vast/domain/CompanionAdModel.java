/*
 * Flattens one parsed Companion into a parcelable value holding its size, resource URL and
 * optional click-through URL, plus two URL lists. The impression list takes the URL of every
 * companion tracking event, whatever its kind, and the other list takes every click-tracking URI.
 * VastModel.Processor builds it from the picked companion and turns both lists into tracking
 * events. The parcel constructor reads fields back in exactly the order writeToParcel writes them.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.belbelix.sdk.vast.util.ParcelUtils;

/**
 * Simple model for holding info about companion model
 */
public class CompanionAdModel implements Parcelable {

    /**
     * Picked companion width
     */
    public final int width;

    /**
     * Picked companion height
     */
    public final int height;

    /**
     * Resource of the companion
     */
    @NonNull
    public final String resourceUrl;

    /**
     * Impression urls which we need to call when view is attached to screen
     */
    @NonNull
    List<String> impressionUrls;

    /**
     * Click through url of sponsor
     */
    @Nullable
    public final String clickThroughUrl;

    /**
     * List of tracking urls
     */
    @NonNull
    final List<String> clickTrackingUrls;

    /**
     * impressionUrls is left as a plain ArrayList, while clickTrackingUrls is wrapped as an
     * unmodifiable view. For example, two tracking events and one click tracking give two
     * impression URLs and one click URL.
     */
    CompanionAdModel(@NonNull final Companion companion) {
        this.width = companion.width;
        this.height = companion.height;

        // build tracking urls
        this.impressionUrls = new ArrayList<>();
        this.resourceUrl = companion.getResourceUrl();

        for (Tracking event : companion.trackingEvents) {
            this.impressionUrls.add(event.url);
        }

        this.clickThroughUrl = companion.clickThrough;

        final List<String> clickTrackings = new ArrayList<>(companion.clickTrackings.size());
        for (ClickTracking clickTracking : companion.clickTrackings) {
            clickTrackings.add(clickTracking.uri);
        }
        this.clickTrackingUrls = Collections.unmodifiableList(clickTrackings);
    }

    /**
     * The read order must match writeToParcel: width, height, resource, nullable click-through,
     * click trackings, then impressions. Swapping any pair would mix the values up.
     */
    private CompanionAdModel(@NonNull final Parcel in) {
        this.width = in.readInt();
        this.height = in.readInt();
        this.resourceUrl = in.readString();
        this.clickThroughUrl = ParcelUtils.readNullableString(in);
        this.clickTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
        this.impressionUrls = Collections.unmodifiableList(in.createStringArrayList());
    }

    @NonNull
    public static final Creator<CompanionAdModel> CREATOR = new CompanionAdModelCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(resourceUrl);
        // The click-through may be null, so it goes through the nullable helper that pairs with
        // readNullableString in the parcel constructor.
        ParcelUtils.writeNullableString(dest, clickThroughUrl);
        // The click-tracking list is written before the impression list, the reverse of field
        // order, and the parcel constructor reads them in this same order.
        dest.writeStringList(clickTrackingUrls);
        dest.writeStringList(impressionUrls);
    }

    private static class CompanionAdModelCreator implements Creator<CompanionAdModel> {

        @Override
        public CompanionAdModel createFromParcel(@NonNull Parcel source) {
            return new CompanionAdModel(source);
        }

        @Override
        public CompanionAdModel[] newArray(int size) {
            return new CompanionAdModel[size];
        }
    }
}
