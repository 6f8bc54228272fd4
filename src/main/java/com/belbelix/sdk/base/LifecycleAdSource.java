package com.belbelix.sdk.base;

import android.support.annotation.NonNull;

/**
 * Ad source that notifies its ads of activity destruction when they are invalidated.
 */
public class LifecycleAdSource<T1 extends Ad & LifecycleCallback,
        T2 extends T1> extends AdSource<T1, T2> {

    @Override
    protected void invalidate(@NonNull T1 ad) {
        // Invalidated ads get the same callback as when their activity is destroyed.
        ad.onActivityDestroyed();
    }
}
