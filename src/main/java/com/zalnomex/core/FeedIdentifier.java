package com.zalnomex.core;

/**
 * Names a feed; toUniqueIdentifier() gives a string the identifier can be rebuilt from.
 */
public interface FeedIdentifier {
    FeedType getType();

    String toName();

    String toUniqueIdentifier();
}
