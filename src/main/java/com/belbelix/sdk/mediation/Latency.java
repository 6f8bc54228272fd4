/*
 * Carries optional client and CDN latencies in milliseconds, measured with SystemClock uptime, and
 * passes them through a Parcel or JSON. The builder times each leg with start and stop calls, or
 * closes a still-running leg at build time. It returns null when neither leg has a value. apply
 * merges non-null values from an update over the current ones.
 */
package com.belbelix.sdk.mediation;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONException;
import org.json.JSONObject;

public class Latency implements Parcelable {

    @Nullable
    private final Long clientLatency;
    @Nullable
    private final Long cdnLatency;

    @VisibleForTesting
    Latency(@Nullable final Long clientLatency,
            @Nullable final Long cdnLatency) {
        this.clientLatency = clientLatency;
        this.cdnLatency = cdnLatency;
    }

    @Nullable
    public Latency apply(@Nullable Latency update) {
        // Non-null fields of the update win; for example, (100, 40) applied with the update (null,
        // 25) gives (100, 25). A null update yields a copy, or null when both fields are null.
        Builder builder = newBuilder();
        if (update != null) {
            if (update.clientLatency != null) {
                builder.clientLatency = update.clientLatency;
            }
            if (update.cdnLatency != null) {
                builder.cdnLatency = update.cdnLatency;
            }
        }
        return builder.build();
    }

    @NonNull
    public JSONObject asJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so an unmeasured leg is absent from
        // the JSON rather than present as null.
        json.put("client", clientLatency);
        json.put("cdn", cdnLatency);
        return json;
    }

    @Nullable
    private static Long readNullableLong(@NonNull final Parcel in) {
        final long latency = in.readLong();
        // -1 encodes null in the parcel, so a measured value of -1 reads back as null. Fields must
        // be read in the order writeToParcel writes them: client first, then CDN.
        return (latency == -1) ? null : latency;
    }

    private Latency(@NonNull final Parcel in) {
        this.clientLatency = readNullableLong(in);
        this.cdnLatency = readNullableLong(in);
    }

    @VisibleForTesting
    Latency() {
        this(0L, 0L);
    }

    @NonNull
    public static final Creator<Latency> CREATOR = new LatencyCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, final int flags) {
        dest.writeLong(clientLatency == null ? -1 : clientLatency);
        dest.writeLong(cdnLatency == null ? -1 : cdnLatency);
    }

    private static class LatencyCreator implements Creator<Latency> {
        @NonNull
        @Override
        public Latency createFromParcel(@NonNull final Parcel in) {
            return new Latency(in);
        }

        @NonNull
        @Override
        public Latency[] newArray(final int size) {
            return new Latency[size];
        }
    }

    public static class Builder {
        @Nullable
        private Long clientStart;
        @Nullable
        private Long cdnStart;
        @Nullable
        private Long clientLatency;
        @Nullable
        private Long cdnLatency;

        public Builder() { }

        private Builder(@NonNull final Latency latency) {
            this.clientLatency = latency.clientLatency;
            this.cdnLatency = latency.cdnLatency;
        }

        @Nullable
        public Latency build() {
            // A leg started but never stopped is measured up to build time; for example,
            // startClientMeasure at uptime 2000 and build at 2350 gives a client latency of 350.
            if (clientLatency == null && clientStart != null) {
                clientLatency = SystemClock.uptimeMillis() - clientStart;
            }
            if (cdnLatency == null && cdnStart != null) {
                cdnLatency = SystemClock.uptimeMillis() - cdnStart;
            }
            if (clientLatency == null && cdnLatency == null) {
                return null;
            }
            return new Latency(clientLatency, cdnLatency);
        }

        @NonNull
        public Builder startClientMeasure() {
            clientStart = SystemClock.uptimeMillis();
            return this;
        }

        @NonNull
        public Builder stopClientMeasure() {
            // Stopping without a prior start sets that leg's latency back to null. The start is
            // also cleared, so a second stop does the same.
            clientLatency = (clientStart == null) ? null : SystemClock.uptimeMillis() - clientStart;
            clientStart = null;
            return this;
        }

        @NonNull
        public Builder startCdnMeasure() {
            cdnStart = SystemClock.uptimeMillis();
            return this;
        }

        @NonNull
        public Builder stopCdnMeasure() {
            cdnLatency = (cdnStart == null) ? null : SystemClock.uptimeMillis() - cdnStart;
            cdnStart = null;
            return this;
        }
    }
}
