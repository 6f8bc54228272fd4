/*
 * Shared string constants for keys and an identifier value, kept in one place so spellings match.
 */
package com.zalnomex.players;

public class ContextDetailsValues {
    public static final String FEED_IDENTIFIER = "feed";

    public static final String SOURCE = "source";

    public static final String GFYID_KEY = "gfyId";

    public static final String GFYNAME_KEY = "gfyName";

    public static final String HASH_CODE = "hashcode";
}
