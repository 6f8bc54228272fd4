/*
 * Flattens a parsed Icon into plain fields and URL lists that can pass through an Android Parcel.
 * The Icon constructor resolves the resource URL, turns a missing offset into zero and extracts
 * the click-tracking URIs. writeToParcel and the private Parcel constructor must keep the same
 * field order so that a round trip restores each field.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IconInfo implements Parcelable {

    @NonNull
    public static final Creator<IconInfo> CREATOR = new IconInfoCreator();

    public final int width;
    public final int height;
    /**
     * Zero when the source Icon has no offset.
     */
    public final int offset;

    @NonNull
    public final String resource;
    @Nullable
    public final String clickThrough;

    @NonNull
    public final List<String> viewTrackings;
    @NonNull
    public final List<String> clickTrackings;

    private IconInfo(@NonNull Parcel in) {
        width = in.readInt();
        height = in.readInt();
        offset = in.readInt();
        resource = in.readString();
        // Read order mirrors writeToParcel: width, height, offset, resource, view trackings,
        // click-through, click trackings.
        viewTrackings = Collections.unmodifiableList(in.createStringArrayList());
        clickThrough = ParcelUtils.readNullableString(in);
        clickTrackings = Collections.unmodifiableList(in.createStringArrayList());
    }

    IconInfo(@NonNull Icon icon) {
        width = icon.width;
        height = icon.height;

        // A missing offset becomes 0.
        offset = icon.offset != null ? icon.offset : 0;

        resource = icon.getResourceUrl();
        viewTrackings = Collections.unmodifiableList(icon.viewTrackings);

        // Without clicks the icon gets a null click-through and an empty click-tracking list, so
        // clickTrackings is never null.
        if (icon.clicks != null) {
            clickThrough = icon.clicks.clickThrough;
            List<String> clickTrackingUris =
                    new ArrayList<>(icon.clicks.clickTrackings.size());
            for (ClickTracking ct : icon.clicks.clickTrackings) {
                // Only the uri of each ClickTracking is kept.
                clickTrackingUris.add(ct.uri);
            }
            clickTrackings = Collections.unmodifiableList(clickTrackingUris);
        } else {
            clickThrough = null;
            clickTrackings = Collections.emptyList();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(offset);
        dest.writeString(resource);
        dest.writeStringList(viewTrackings);
        // Written through ParcelUtils so that a null click-through survives; the Parcel
        // constructor reads it back with the paired readNullableString.
        ParcelUtils.writeNullableString(dest, clickThrough);
        dest.writeStringList(clickTrackings);
    }

    private static class IconInfoCreator implements Creator<IconInfo> {

        @Override
        public IconInfo createFromParcel(@NonNull final Parcel in) {
            return new IconInfo(in);
        }

        @Override
        public IconInfo[] newArray(final int size) {
            return new IconInfo[size];
        }
    }
}
