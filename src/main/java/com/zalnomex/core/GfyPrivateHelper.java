package com.zalnomex.core;

import com.zalnomex.core.downloading.FeedManagerImpl;

import rx.Observable;

/**
 * Library-internal access to GfyCore's parts for the library's other packages.
 */
public class GfyPrivateHelper {

    /**
     * Emits the feed manager once GfyCoreInitializer has built it, then completes.
     */
    public static Observable<FeedManagerImpl> getFeedManagerImpl() {
        return GfyCore.feedManagerImpl();
    }
}
