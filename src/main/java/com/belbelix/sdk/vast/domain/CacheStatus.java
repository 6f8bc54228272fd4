/*
 * Pairs a Status with an optional url and makes the pair Parcelable so it can be carried in
 * intents or bundles.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.ParcelUtils;

public class CacheStatus implements Parcelable {

    public enum Status {
        STREAMING, IS_LOADING, LOADED, ERROR
    }

    @NonNull
    public final Status status;

    @Nullable
    public final String url;

    public CacheStatus(@NonNull Status status) {
        this(status, null);
    }

    public CacheStatus(@NonNull Status status, @Nullable String url) {
        this.status = status;
        this.url = url;
    }

    /**
     * Reads fields in the order writeToParcel writes them: status by enum name, then the nullable
     * url. An unknown name makes Status.valueOf throw IllegalArgumentException.
     */
    protected CacheStatus(@NonNull Parcel in) {
        status = Status.valueOf(in.readString());
        url = ParcelUtils.readNullableString(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Writing the name rather than the ordinal keeps parcels readable if enum constants are
        // reordered.
        dest.writeString(status.name());
        ParcelUtils.writeNullableString(dest, url);
    }

    @NonNull
    public static final Creator<CacheStatus> CREATOR = new CacheStatusCreator();

    private static class CacheStatusCreator implements Creator<CacheStatus> {

        @Override
        public CacheStatus createFromParcel(Parcel source) {
            return new CacheStatus(source);
        }

        @Override
        public CacheStatus[] newArray(int size) {
            return new CacheStatus[size];
        }
    }
}
