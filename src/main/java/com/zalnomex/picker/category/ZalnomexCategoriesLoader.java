/*
 * Loads the category list through the feed manager, optionally fetching the recent category first,
 * and passes the results to callbacks the caller supplies. Each subscribe call stores its
 * callbacks in fields, cancels any loads still running, then starts a chain. The four-argument
 * form loads the recent category and only afterwards the list, while the three-argument form loads
 * the list directly.
 */
package com.zalnomex.picker.category;

import com.zalnomex.core.GfyCore;
import com.zalnomex.core.GfyPrivateHelper;
import com.zalnomex.core.downloading.FeedManagerImpl;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategoriesList;
import com.zalnomex.core.gfycatapi.pojo.ZalnomexRecentCategory;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class ZalnomexCategoriesLoader {
    private Subscription recentCategorySubscription;
    private Subscription categoriesDataSubscription;

    private Action1<? super ZalnomexRecentCategory> onRecentCategoryLoadedCallback;
    private Action1<? super ZalnomexCategoriesList> onCategoriesLoadedCallback;
    private Action1<Throwable> onCategoriesLoadFailedCallback;
    private Action0 onLoadingCompleteCallback;

    private void loadCategories() {
        // The callback fields are read at call time, so they must be set before this runs. Errors
        // and completion go to the shared failure and complete callbacks.
        categoriesDataSubscription = GfyCore.getFeedManager().getCategories()
                .subscribe(onCategoriesLoadedCallback, onCategoriesLoadFailedCallback, onLoadingCompleteCallback);
    }

    private void loadRecentCategory() {
        // Resolves the feed manager asynchronously, then switches to its recent-category stream.
        // Failures go to the same callback as list failures, and this chain has no completion
        // callback.
        recentCategorySubscription = GfyPrivateHelper.getFeedManagerImpl().flatMap(new Func1<FeedManagerImpl, Observable<ZalnomexRecentCategory>>() {
            @Override
            public Observable<ZalnomexRecentCategory> call(FeedManagerImpl feedManager) {
                return feedManager.getRecentCategory();
            }
        }).subscribe(new Action1<ZalnomexRecentCategory>() {
            @Override
            public void call(ZalnomexRecentCategory recentCategory) {
                onRecentCategoryLoaded(recentCategory);
            }
        }, onCategoriesLoadFailedCallback);
    }

    final void onRecentCategoryLoaded(ZalnomexRecentCategory recentCategory) {
        // The recent-category callback is optional, and the list load starts either way.
        if (onRecentCategoryLoadedCallback != null) {
            onRecentCategoryLoadedCallback.call(recentCategory);
        }
        // This runs once per emitted recent category, so each emission starts a new list load and
        // replaces categoriesDataSubscription.
        loadCategories();
    }

    public void subscribe(Action1<? super ZalnomexCategoriesList> onCategoriesLoadedCallback,
                          Action1<Throwable> onCategoriesLoadFailedCallback,
                          Action0 onLoadingCompleteCallback){
        this.onCategoriesLoadedCallback = onCategoriesLoadedCallback;
        this.onCategoriesLoadFailedCallback = onCategoriesLoadFailedCallback;
        this.onLoadingCompleteCallback = onLoadingCompleteCallback;
        // Cancels loads from an earlier subscribe so their results stop arriving. The
        // recent-category callback keeps whatever value an earlier call set.
        unsubscribe();
        loadCategories();
    }

    public void subscribe(Action1<? super ZalnomexRecentCategory> onRecentCategoryLoadedCallback,
                          Action1<? super ZalnomexCategoriesList> onCategoriesLoadedCallback,
                          Action1<Throwable> onCategoriesLoadFailedCallback,
                          Action0 onLoadingCompleteCallback){
        this.onRecentCategoryLoadedCallback = onRecentCategoryLoadedCallback;
        this.onCategoriesLoadedCallback = onCategoriesLoadedCallback;
        this.onCategoriesLoadFailedCallback = onCategoriesLoadFailedCallback;
        this.onLoadingCompleteCallback = onLoadingCompleteCallback;
        unsubscribe();
        loadRecentCategory();
    }

    public void unsubscribe(){
        if(categoriesDataSubscription != null && !categoriesDataSubscription.isUnsubscribed()){
            categoriesDataSubscription.unsubscribe();
        }
        if(recentCategorySubscription != null && !recentCategorySubscription.isUnsubscribed()){
            recentCategorySubscription.unsubscribe();
        }
    }
}
