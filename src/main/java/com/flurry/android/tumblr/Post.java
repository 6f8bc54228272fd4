package com.flurry.android.tumblr;

/**
 * A post the app shares to Tumblr; PostStore keeps them by post id.
 */
public class Post {
}
