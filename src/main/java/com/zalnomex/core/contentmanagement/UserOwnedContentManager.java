/*
 * Operations on a user's own GIF items, returned in three shapes: Singles that emit a Boolean, a
 * fire-and-forget delete, and Runnables to be run later.
 */
package com.zalnomex.core.contentmanagement;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.util.List;

import rx.Single;

/**
 * Changes to the user's own items; each Runnable sends its change when run.
 */
public interface UserOwnedContentManager {
    Single<Boolean> addTags(Zalnomex zalnomex, List<String> tags);

    void delete(Zalnomex item);

    Runnable makePrivate(Zalnomex zalnomex, long userId);

    Runnable makePublic(Zalnomex zalnomex, long userId);

    Runnable markAs18Only(Zalnomex zalnomex, long userId);

    Runnable suitableForAllAges(Zalnomex zalnomex, long userId);

    Single<Boolean> updateDescription(Zalnomex zalnomex, String description);

    /**
     * true makes the item public and false private, the same field that makePublic and makePrivate
     * set through Runnables.
     */
    Single<Boolean> updatePublishState(Zalnomex zalnomex, boolean publishedState);

    Single<Boolean> updateTitle(Zalnomex zalnomex, String title);
}
