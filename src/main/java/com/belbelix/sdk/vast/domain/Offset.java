/*
 * Represents a point in playback, such as a skip offset, given either as a fraction of the
 * duration or as an absolute time. OffsetBuilder parses the VAST text form, "HH:MM:SS" with an
 * optional millisecond suffix or a whole percentage up to 100, into one of the two Threshold
 * kinds. An Offset wraps that threshold and answers isReached. Offset and both thresholds are
 * Parcelable, so an Offset can be written to a Parcel and read back with its concrete threshold.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class Offset implements Parcelable {

    @NonNull
    public static final Creator<Offset> CREATOR = new OffsetCreator();

    @NonNull
    private final Threshold threshold;

    private Offset(@NonNull Parcel parcel) {
        // writeParcelable stores the concrete class name, so reading with the Threshold class
        // loader restores a PercentThreshold or AbsoluteThreshold through that class's own
        // CREATOR.
        threshold = parcel.readParcelable(Threshold.class.getClassLoader());
    }

    private Offset(@NonNull Threshold threshold) {
        this.threshold = threshold;
    }

    @NonNull
    OffsetBuilder builder() {
        return new OffsetBuilder(this);
    }

    /**
     * Both times are in milliseconds; how the test is made depends on which threshold kind is
     * held.
     */
    public boolean isReached(int durationMillis, int positionMillis) {
        return threshold.isReached(durationMillis, positionMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(threshold, flags);
    }

    private static class OffsetCreator implements Creator<Offset> {
        @Override
        public Offset createFromParcel(Parcel parcel) {
            return new Offset(parcel);
        }

        @Override
        public Offset[] newArray(int size) {
            return new Offset[size];
        }
    }

    static class OffsetBuilder {

        /**
         * Accepts one or two digits, or 100, followed by a percent sign: "5%", "75%" and "100%"
         * match, while "101%" and "5.5%" do not.
         */
        @NonNull
        private static final Pattern percentPattern = Pattern.compile("((\\d{1,2})|(100))%");

        /**
         * Requires two digits each for hours, minutes and seconds, optionally followed by one
         * character and three digits.
         */
        @NonNull
        private static final Pattern timePattern = Pattern.compile("\\d{2}:\\d{2}:\\d{2}(.\\d{3})?");

        @Nullable
        private Threshold threshold;

        public OffsetBuilder(@NonNull Offset offset) {
            this.threshold = offset.threshold;
        }

        /**
         * An empty, missing or non-matching value leaves threshold null, so build() returns null
         * instead of throwing.
         */
        OffsetBuilder(@Nullable String skipOffset) {
            if (TextUtils.isEmpty(skipOffset)) {
                return;
            }

            if (timePattern.matcher(skipOffset).matches()) {
                this.threshold = parseTime(skipOffset);
            } else if (percentPattern.matcher(skipOffset).matches()) {
                // The percentage becomes a fraction, so "25%" gives 0.25.
                this.threshold = new PercentThreshold(Float.parseFloat(skipOffset.replace("%", "")) / 100f);
            }
        }

        @Nullable
        private static AbsoluteThreshold parseTime(@NonNull String time) {
            // For example, "00:01:05.500" splits into 0 hours, 1 minute and 5.5 seconds, which
            // gives 0 + 60000 + 5500 = 65500 milliseconds.
            String[] segments = time.split(":");
            if (segments.length != 3) {
                return null;
            }

            int hours = Integer.parseInt(segments[0]);
            int minutes = Integer.parseInt(segments[1]);

            int hhmmssMillis = (hours * 60 * 60) * 1000;
            int mmssMillis = (minutes * 60) * 1000;
            int millis = (int) (Float.parseFloat(segments[2]) * 1000);

            return new AbsoluteThreshold(hhmmssMillis + mmssMillis + millis);
        }

        @Nullable
        Offset build() {
            return threshold == null ? null : new Offset(threshold);
        }
    }

    public static class PercentThreshold implements Parcelable, Threshold {

        @NonNull
        public static final Creator<PercentThreshold> CREATOR = new PercentCreator();

        // fraction of the duration, 0..1
        private final float percent;

        private PercentThreshold(float percent) {
            this.percent = percent;
        }

        PercentThreshold(@NonNull Parcel parcel) {
            this.percent = parcel.readFloat();
        }

        @Override
        public boolean isReached(int durationMillis, int positionMillis) {
            // Integer division cuts the played share down to a whole percent before the strict
            // comparison. With a duration of 10000 and an offset of 25%, position 2600 gives 26 >
            // 25 and counts as reached, while 2550 gives 25 and does not.
            return (positionMillis * 100 / durationMillis) > percent * 100;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int i) {
            parcel.writeFloat(percent);
        }

        private static class PercentCreator implements Creator<PercentThreshold> {
            @NonNull
            @Override
            public PercentThreshold createFromParcel(@NonNull Parcel parcel) {
                return new PercentThreshold(parcel);
            }

            @NonNull
            @Override
            public PercentThreshold[] newArray(int i) {
                return new PercentThreshold[i];
            }
        }
    }

    public static class AbsoluteThreshold implements Parcelable, Threshold {

        public static final Parcelable.Creator<AbsoluteThreshold> CREATOR = new AbsoluteCreator();

        private final int milliseconds;

        private AbsoluteThreshold(int milliseconds) {
            this.milliseconds = milliseconds;
        }

        AbsoluteThreshold(@NonNull Parcel parcel) {
            this.milliseconds = parcel.readInt();
        }

        @Override
        public boolean isReached(int durationMillis, int positionMillis) {
            // The position must be strictly past the offset, so a position equal to it is not yet
            // reached; the duration is not used.
            return positionMillis > milliseconds;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel parcel, int i) {
            parcel.writeInt(milliseconds);
        }

        private static class AbsoluteCreator implements Parcelable.Creator<AbsoluteThreshold> {
            @NonNull
            @Override
            public AbsoluteThreshold createFromParcel(@NonNull Parcel parcel) {
                return new AbsoluteThreshold(parcel);
            }

            @NonNull
            @Override
            public AbsoluteThreshold[] newArray(int i) {
                return new AbsoluteThreshold[i];
            }
        }
    }

    /**
     * The common contract for both offset kinds; extending Parcelable lets Offset write whichever
     * kind it holds.
     */
    interface Threshold extends Parcelable {
        boolean isReached(int durationMillis, int positionMillis);
    }
}
