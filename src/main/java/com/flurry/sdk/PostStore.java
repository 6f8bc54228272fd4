/*
 * A lazily created shared store that keeps post objects keyed by int ids in a SparseArray.
 */
package com.flurry.sdk;

import android.util.SparseArray;

import com.flurry.android.tumblr.Post;

public final class PostStore {
    private static PostStore instance = null;
    public SparseArray<Post> posts = new SparseArray<>();

    private PostStore() {
    }

    public static PostStore getInstance() {
        if (instance == null) {
            instance = new PostStore();
        }
        return instance;
    }

    /**
     * Removing an id that is not present leaves the array unchanged.
     */
    public final void removePost(int i) {
        this.posts.remove(i);
    }
}
