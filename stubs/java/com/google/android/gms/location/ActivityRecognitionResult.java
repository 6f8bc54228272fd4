package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' activity recognition result: the probable activities of one
 * detection, carried in an intent extra (EXTRA) of the PendingIntent the updates go to.
 */
public class ActivityRecognitionResult implements Parcelable {
    public static final String EXTRA = "com.google.android.gms.location.ActivityRecognitionResult";

    private final ArrayList<DetectedActivity> probableActivities;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities) {
        this.probableActivities = new ArrayList<>(probableActivities);
    }

    /** The result an intent carries, null when it carries none. */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent == null ? null : (ActivityRecognitionResult) intent.getParcelableExtra(EXTRA);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(probableActivities);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            return new ActivityRecognitionResult(in.createTypedArrayList(DetectedActivity.CREATOR));
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
