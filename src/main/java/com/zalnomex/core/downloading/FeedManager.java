/*
 * Source of the feed categories list, delivered as an Observable.
 */
package com.zalnomex.core.downloading;

import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategoriesList;

import rx.Observable;

public interface FeedManager {
    Observable<ZalnomexCategoriesList> getCategories();
}
