/*
 * Holds one tracking URL with a numeric event code, an optional size condition and a fired flag,
 * in a form that can pass through an Android Parcel. fromEvent converts a parsed Tracking by
 * mapping its event type to a code, and it drops types that have no mapping. wasFired and
 * matchesSize report the fired state and whether the size condition holds. fired is public and
 * mutable, so it is set from outside this class.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class TrackingEvent implements Parcelable {

    @NonNull
    public static final Creator<TrackingEvent> CREATOR = new TrackingEventCreator();

    /**
     * One of the codes from eventCodeOf; fromEvent never builds an event for a type that maps to
     * -1.
     */
    public final int eventCode;
    @NonNull
    public final String url;
    @Nullable
    public final Offset condition;
    private final boolean repeatable;
    /**
     * Mutable and written to the Parcel, so the fired state is carried across a round trip.
     */
    public boolean fired;

    /* package */ TrackingEvent(
            final int eventCode,
            @NonNull final String url,
            @Nullable final Offset condition,
            final boolean repeatable
    ) {
        this.eventCode = eventCode;

        this.url = url;
        this.condition = condition;
        this.repeatable = repeatable;
    }

    private TrackingEvent(@NonNull final Parcel in) {
        eventCode = in.readInt();

        url = in.readString();
        // Offset's own class loader is needed to recreate the Parcelable; a null condition written
        // by writeParcelable comes back as null.
        condition = in.readParcelable(Offset.class.getClassLoader());
        repeatable = in.readByte() != 0;
        fired = in.readByte() != 0;
    }

    /**
     * Each listed event type maps to a fixed code from 7 to 18; any other type gives -1.
     */
    private static int eventCodeOf(@NonNull final TrackingEventType event) {
        switch (event) {
            case CREATIVE_VIEW:
                return 7;
            case START:
                return 8;
            case FIRST_QUARTILE:
                return 9;
            case MID_POINT:
                return 10;
            case THIRD_QUARTILE:
                return 11;
            case COMPLETE:
                return 12;
            case PAUSE:
                return 13;
            case RESUME:
                return 14;
            case CLOSE:
                return 15;
            case CLOSE_LINEAR:
                return 16;
            case PROGRESS:
                return 17;
            case SKIP:
                return 18;
            default:
                return -1;  // skip this event
        }
    }

    @Nullable
    public static TrackingEvent fromEvent(@NonNull final Tracking trackingEvent) {
        int eventCode = eventCodeOf(trackingEvent.event);
        if (eventCode == -1) {
            return null;
        }

        // Events built here are never repeatable, so once fired is set, wasFired returns true.
        return new TrackingEvent(eventCode, trackingEvent.url, trackingEvent.offset, false);
    }

    /**
     * True only for a non-repeatable event that has already fired; a repeatable event may fire
     * again, so it never counts as fired here.
     */
    public boolean wasFired() {
        return !repeatable && fired;
    }

    public boolean matchesSize(final int width, final int height) {
        // With no condition the event matches any size; otherwise Offset.isReached decides.
        return condition == null || condition.isReached(width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        // Field order here must match the Parcel constructor, and the two booleans travel as
        // single bytes.
        dest.writeInt(eventCode);

        dest.writeString(url);
        dest.writeParcelable(condition, flags);
        dest.writeByte((byte) (repeatable ? 1 : 0));
        dest.writeByte((byte) (fired ? 1 : 0));
    }

    private static class TrackingEventCreator implements Creator<TrackingEvent> {

        @NonNull
        @Override
        public TrackingEvent createFromParcel(@NonNull final Parcel in) {
            return new TrackingEvent(in);
        }

        @NonNull
        @Override
        public TrackingEvent[] newArray(final int size) {
            return new TrackingEvent[size];
        }
    }
}
