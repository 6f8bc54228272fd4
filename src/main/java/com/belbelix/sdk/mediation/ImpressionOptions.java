/*
 * Visibility options plus the time a view must stay visible before an impression counts, with a
 * builder that can read both values from JSON and applies defaults.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import org.json.JSONObject;

public class ImpressionOptions extends VisibilityOptions {
    final long checkingTime;

    @VisibleForTesting
    ImpressionOptions(final int minSquare, final long checkingTime) {
        super(minSquare);
        this.checkingTime = checkingTime;
    }

    public static class Builder {
        @Nullable
        private Long checkingTime;
        @Nullable
        private Integer minSquare;

        public Builder() {

        }

        public Builder(@NonNull final JSONObject confT) {
            // -1 marks a missing key, so an explicit -1 in the JSON is treated as absent. Other
            // out-of-range values are corrected later by build.
            if (confT.optLong("checkingTime", -1) != -1) {
                this.checkingTime = confT.optLong("checkingTime");
            }
            if (confT.optInt("minSquare", -1) != -1) {
                this.minSquare = confT.optInt("minSquare");
            }
        }

        @NonNull
        public ImpressionOptions build() {
            // Times under 100 fall back to 500, and a non-positive minSquare falls back to 50; for
            // example, a checkingTime of 80 becomes 500.
            if (this.checkingTime == null || this.checkingTime < 100) {
                this.checkingTime = 500L;
            }
            if (this.minSquare == null || this.minSquare <= 0) {
                this.minSquare = 50;
            }
            return new ImpressionOptions(this.minSquare, this.checkingTime);
        }
    }
}
