/*
 * Writes nullable Parcelable and String values into a Parcel as an int presence marker, 1 for a
 * value and 0 for null, followed by the value. Each read method consumes the marker its matching
 * write method wrote, so reads must follow the same order as the writes.
 */
package com.belbelix.sdk.vast.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public final class ParcelUtils {

    @Nullable
    public static <T> T readParcelable(@NonNull Parcel in, @NonNull Parcelable.Creator<T> creator) {
        // Any nonzero marker counts as present here; only 0 returns null without calling the
        // creator.
        if (in.readInt() == 0) {
            return null;
        }

        return creator.createFromParcel(in);
    }

    @Nullable
    public static String readNullableString(@NonNull Parcel in) {
        int isNull = in.readInt();
        // Only a marker of exactly 1 reads a string; any other value returns null.
        if (isNull == 1) {
            return in.readString();
        } else {
            return null;
        }
    }

    public static void writeParcelable(@NonNull Parcel parcel, int flags, @Nullable Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            parcelable.writeToParcel(parcel, flags);
        }
    }

    public static void writeNullableString(@NonNull Parcel dest, @Nullable String value) {
        if (value == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(value);
        }
    }
}
