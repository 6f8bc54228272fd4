/*
 * Static hub for the feed manager and the two content-manager wrappers. init, called by
 * GfyCoreInitializer, stores the app credentials and pushes the FeedManagerImpl into a
 * BehaviorSubject. Feed calls read from that subject, so a call made before init waits until init
 * emits. The wrappers exist from class load and are initialised separately.
 */
package com.zalnomex.core;

import com.zalnomex.core.contentmanagement.NSFWContentManagerAsyncWrapper;
import com.zalnomex.core.contentmanagement.UserOwnedContentManagerAsyncWrapper;
import com.zalnomex.core.downloading.FeedManager;
import com.zalnomex.core.downloading.FeedManagerImpl;

import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The library's entry point once GfyCoreInitializer has run. Feed calls made before that wait
 * for it; the content managers queue or drop calls as their wrappers do.
 */
public class GfyCore {
    /**
     * A BehaviorSubject replays its latest value, so first() gets the current impl at once after
     * init, or waits for one. A later init replaces it for later subscribers.
     */
    private static final BehaviorSubject<FeedManagerImpl> feedManagerImpl = BehaviorSubject.create();
    private static final NSFWContentManagerAsyncWrapper nsfwContentManager = new NSFWContentManagerAsyncWrapper();
    private static final UserOwnedContentManagerAsyncWrapper userOwnedContentManager = new UserOwnedContentManagerAsyncWrapper();
    /**
     * Stays null until init runs.
     */
    private static volatile ZalnomexApplicationInfo applicationInfo;

    /**
     * Each getCategories subscription takes the impl present at that moment and delegates to its
     * getCategories.
     */
    private static final FeedManager feedManager =
            () -> feedManagerImpl.first().flatMap(FeedManagerImpl::getCategories);

    public static FeedManager getFeedManager() {
        return feedManager;
    }

    public static NSFWContentManagerAsyncWrapper getNSFWContentManager() {
        return nsfwContentManager;
    }

    public static UserOwnedContentManagerAsyncWrapper getUserOwnedContentManager() {
        return userOwnedContentManager;
    }

    public static ZalnomexApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    static void init(ZalnomexApplicationInfo info, FeedManagerImpl impl) {
        applicationInfo = info;
        feedManagerImpl.onNext(impl);
    }

    static Observable<FeedManagerImpl> feedManagerImpl() {
        return feedManagerImpl.first();
    }
}
