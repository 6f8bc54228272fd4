package com.mopub.nativeads;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.WeakHashMap;

/**
 * Stand-in for MoPub's impression tracker (MoPub is not served): an added view's ad records its
 * impression once the view is drawn on screen (no minimum time on screen).
 */
public class ImpressionTracker {
    private final WeakHashMap<View, ViewTreeObserver.OnPreDrawListener> tracked = new WeakHashMap<>();

    public ImpressionTracker(Context context) {
    }

    public void addView(final View view, final ImpressionInterface impressionInterface) {
        removeView(view);
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.isShown() && !impressionInterface.isImpressionRecorded()) {
                    impressionInterface.recordImpression(view);
                    removeView(view);
                }
                return true;
            }
        };
        tracked.put(view, listener);
        view.getViewTreeObserver().addOnPreDrawListener(listener);
    }

    public void removeView(View view) {
        ViewTreeObserver.OnPreDrawListener listener = tracked.remove(view);
        if (listener != null) {
            view.getViewTreeObserver().removeOnPreDrawListener(listener);
        }
    }
}
