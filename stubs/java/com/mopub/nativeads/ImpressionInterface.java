package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for MoPub's impression callback of a native ad (MoPub is not served).
 */
public interface ImpressionInterface {
    void recordImpression(View view);

    boolean isImpressionRecorded();

    void setImpressionRecorded();
}
