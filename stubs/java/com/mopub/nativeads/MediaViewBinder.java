package com.mopub.nativeads;

/**
 * Stand-in for MoPub's binder of a native video ad's views (MoPub is not served). No video ad
 * reaches this stand-in, so it carries only the layout.
 */
public class MediaViewBinder {
    final int layoutId;

    public MediaViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }
}
