/*
 * Unlike Play services' class, offers no getType, getConfidence or activity-type constants.
 */
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Play services' detected activity: an activity type and the confidence in it (0-100). */
public class DetectedActivity implements Parcelable {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(confidence);
    }

    public static final Creator<DetectedActivity> CREATOR = new Creator<DetectedActivity>() {
        @Override
        public DetectedActivity createFromParcel(Parcel in) {
            return new DetectedActivity(in.readInt(), in.readInt());
        }

        @Override
        public DetectedActivity[] newArray(int size) {
            return new DetectedActivity[size];
        }
    };
}
