/*
 * Writes and reads values in a Parcel with a leading int marker, 0 for null and 1 for present, so
 * null survives the trip; string sets travel as string lists. Each read must run in the same order
 * as its matching write, since a Parcel has no field names.
 */
package com.belbelix.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Utilities for reading/writing Parcelable fields including nullable ones.
 */
public final class ParcelUtils {

    @Nullable
    public static <T> T readParcelable(@NonNull final Parcel source,
                                       @NonNull final Parcelable.Creator<T> creator) {
        // Any nonzero marker counts as present, and the creator then consumes the object's own
        // fields.
        if (source.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(source);
    }

    @Nullable
    public static String readNullableString(@NonNull final Parcel source) {
        // Only a marker of exactly 1 means a string follows; otherwise nothing more is read.
        if (source.readInt() == 1) {
            return source.readString();
        }
        return null;
    }

    public static void writeParcelable(@NonNull final Parcel dest,
                                       final int flags,
                                       @Nullable final Parcelable parcelable) {
        if (parcelable == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            parcelable.writeToParcel(dest, flags);
        }
    }

    public static void writeNullableString(@NonNull final Parcel dest,
                                           @Nullable final String string) {
        if (string == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            dest.writeString(string);
        }
    }

    public static void writeStringSet(@NonNull final Parcel dest,
                                      @Nullable final Set<String> set) {

        ArrayList<String> list = null;
        if (set != null) {
            // Parcel writes lists, not sets, so the set is copied; a null set is written as a null
            // list.
            list = new ArrayList<>(set);
        }
        dest.writeStringList(list);
    }

    @Nullable
    public static Set<String> readStringSet(@NonNull final Parcel source) {

        final ArrayList<String> list = source.createStringArrayList();
        if (list == null) {
            return null;
        }
        // A null list read back gives a null set; duplicates collapse and list order is not kept.
        return new HashSet<>(list);
    }
}
