/*
 * Implemented by objects that can report the latency they measured, or null.
 */
package com.belbelix.sdk.mediation;

import android.support.annotation.Nullable;

public interface Latent {
    @Nullable
    Latency getLatency();
}
