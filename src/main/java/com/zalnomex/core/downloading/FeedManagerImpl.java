/*
 * Wraps GfyApi GETs of the categories and recent-category endpoints in Observables. Each calls the
 * API only when subscribed, on the IO scheduler, emits the parsed object once and completes.
 */
package com.zalnomex.core.downloading;

import com.zalnomex.core.gfycatapi.GfyApi;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategoriesList;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexRecentCategory;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Loads feeds from the GIF API off the calling thread.
 */
public class FeedManagerImpl implements FeedManager {
    private final GfyApi api;

    public FeedManagerImpl(GfyApi api) {
        this.api = api;
    }

    @Override
    public Observable<ZalnomexCategoriesList> getCategories() {
        // A non-2xx answer or a network failure reaches the subscriber as onError, because
        // GfyApi.get throws IOException.
        return Observable.fromCallable(() -> api.get("categories", ZalnomexCategoriesList.class))
                .subscribeOn(Schedulers.io());
    }

    public Observable<ZalnomexRecentCategory> getRecentCategory() {
        return Observable.fromCallable(() -> api.get("categories/recent", ZalnomexRecentCategory.class))
                .subscribeOn(Schedulers.io());
    }
}
