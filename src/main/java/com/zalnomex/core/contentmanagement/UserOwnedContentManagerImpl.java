/*
 * Turns each edit of the user's own items into a PUT of {"value": v} to a field path on the GIF
 * API. Single methods defer the call until subscribed and run it on the IO scheduler. Runnable
 * methods run it on the caller's thread and log failures. delete starts a DELETE at once in the
 * background.
 */
package com.zalnomex.core.contentmanagement;

import com.zalnomex.common.utils.Logging;
import com.zalnomex.core.gfycatapi.GfyApi;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Sends changes to the user's own items to the GIF API; the Singles run off the calling thread.
 */
public class UserOwnedContentManagerImpl implements UserOwnedContentManager {
    private static final String TAG = "UserOwnedContentManager";
    private final GfyApi api;

    public UserOwnedContentManagerImpl(GfyApi api) {
        this.api = api;
    }

    @Override
    public Single<Boolean> addTags(Zalnomex zalnomex, List<String> tags) {
        return put(zalnomex, "tags", tags);
    }

    @Override
    public void delete(Zalnomex item) {
        // Subscribing here means the delete runs without the caller subscribing. The success flag
        // is discarded, and errors are only logged.
        Single.fromCallable(() -> api.send("DELETE", "me/gfycats/" + item.getGfyId(), null))
                .subscribeOn(Schedulers.io())
                .subscribe(deleted -> { }, e -> Logging.d(TAG, "delete failed: ", e));
    }

    @Override
    public Runnable makePrivate(Zalnomex zalnomex, long userId) {
        return runnable(zalnomex, userId, "published", false);
    }

    @Override
    public Runnable makePublic(Zalnomex zalnomex, long userId) {
        return runnable(zalnomex, userId, "published", true);
    }

    @Override
    public Runnable markAs18Only(Zalnomex zalnomex, long userId) {
        return runnable(zalnomex, userId, "nsfw", true);
    }

    @Override
    public Runnable suitableForAllAges(Zalnomex zalnomex, long userId) {
        return runnable(zalnomex, userId, "nsfw", false);
    }

    @Override
    public Single<Boolean> updateDescription(Zalnomex zalnomex, String description) {
        return put(zalnomex, "description", description);
    }

    @Override
    public Single<Boolean> updatePublishState(Zalnomex zalnomex, boolean publishedState) {
        return put(zalnomex, "published", publishedState);
    }

    @Override
    public Single<Boolean> updateTitle(Zalnomex zalnomex, String title) {
        return put(zalnomex, "title", title);
    }

    /**
     * For example, updateTitle on gfyId "abc" with "New" PUTs {"value":"New"} to
     * me/gfycats/abc/title. Nothing is sent until subscribe. An IOException becomes the Single's
     * error, while a non-2xx answer emits false.
     */
    private Single<Boolean> put(Zalnomex zalnomex, String field, Object value) {
        return Single.fromCallable(() -> api.send("PUT", "me/gfycats/" + zalnomex.getGfyId() + "/" + field,
                Collections.singletonMap("value", value)))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Unlike put, the path goes through users/{userId}, and run() blocks the calling thread for
     * the whole request, up to GfyApi's timeouts.
     */
    private Runnable runnable(Zalnomex zalnomex, long userId, String field, boolean value) {
        return () -> {
            try {
                api.send("PUT", "users/" + userId + "/gfycats/" + zalnomex.getGfyId() + "/" + field,
                        Collections.singletonMap("value", value));
            } catch (IOException e) {
                Logging.d(TAG, field + " failed: ", e);
            }
        };
    }
}
