/*
 * A kind of feed, known only by the name getName returns.
 */
package com.zalnomex.core;

public interface FeedType {
    String getName();
}
