package com.mopub.nativeads;

/**
 * Stand-in for MoPub's Flurry view binder (MoPub is not served): a view binder plus the id of the
 * view a Flurry video goes into.
 */
public class FlurryViewBinder {

    public static class Builder {
        private final ViewBinder viewBinder;
        private int videoViewId;

        public Builder(ViewBinder viewBinder) {
            this.viewBinder = viewBinder;
        }

        public Builder videoViewId(int videoViewId) {
            this.videoViewId = videoViewId;
            return this;
        }

        public FlurryViewBinder build() {
            return new FlurryViewBinder(viewBinder, videoViewId);
        }
    }

    final ViewBinder viewBinder;
    final int videoViewId;

    private FlurryViewBinder(ViewBinder viewBinder, int videoViewId) {
        this.viewBinder = viewBinder;
        this.videoViewId = videoViewId;
    }
}
