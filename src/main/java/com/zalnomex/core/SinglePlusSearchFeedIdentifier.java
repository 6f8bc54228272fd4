/*
 * Identifies a feed made of one gfy plus a search tag and round-trips it through a URI string.
 * toUniqueIdentifier writes the constant as both scheme and authority with the id and tag as query
 * parameters, and create parses that same form back. Equality, hashing and toUniqueIdentifier all
 * depend on both fields, while toName uses only the tag.
 */
package com.zalnomex.core;

import android.net.Uri;

import com.zalnomex.common.utils.Assertions;

public class SinglePlusSearchFeedIdentifier implements FeedIdentifier {
    public static final String   SINGLE_PLUS_SEARCH           = "single_plus_search";
    /**
     * getName returns the same constant, so the unique identifier's scheme and authority are both
     * "single_plus_search".
     */
    public static final FeedType SINGLE_PLUS_SEARCH_FEED_TYPE = () -> SINGLE_PLUS_SEARCH;
    private static final String  GFY_ID_KEY                   = "gfyId";
    private static final String  SEARCH_TAG_KEY               = "search";
    private final        String  gfyId;
    private final        String  searchTag;

    private SinglePlusSearchFeedIdentifier(final String gfyId, final String searchTag) {
        this.gfyId = gfyId;
        this.searchTag = searchTag;
    }

    public static SinglePlusSearchFeedIdentifier create(final String uniqueIdentifier) {
        final Uri uri = Uri.parse(uniqueIdentifier);
        Assertions.assertEquals(SINGLE_PLUS_SEARCH, uri.getAuthority(),
                () -> new IllegalStateException('(' + uniqueIdentifier + ")path != " +
                        SINGLE_PLUS_SEARCH));
        Assertions.assertEquals(SINGLE_PLUS_SEARCH_FEED_TYPE.getName(), uri.getScheme(),
                () -> new IllegalStateException('(' + uniqueIdentifier + ")scheme != " +
                        SINGLE_PLUS_SEARCH_FEED_TYPE.getName()));

        // getQueryParameter decodes percent-escapes and returns null when the key is absent, which
        // the checks below catch.
        final String gfyId = uri.getQueryParameter(GFY_ID_KEY);
        final String searchTag = uri.getQueryParameter(SEARCH_TAG_KEY);
        Assertions.assertNotNull(gfyId,
                () -> new NullPointerException('(' + uniqueIdentifier + ")" + GFY_ID_KEY + " = " +
                        "null"));
        Assertions.assertNotNull(searchTag,
                () -> new NullPointerException('(' + uniqueIdentifier + ")" + SEARCH_TAG_KEY + " = " +
                        "null"));

        return new SinglePlusSearchFeedIdentifier(gfyId, searchTag);
    }

    /**
     * Unlike create, this runs no checks, so callers must pass non-null values because equals,
     * hashCode and toUniqueIdentifier use both fields.
     */
    public static FeedIdentifier singlePlusSearch(String gfyId, final String searchTag) {
        return new SinglePlusSearchFeedIdentifier(gfyId, searchTag);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final SinglePlusSearchFeedIdentifier that = (SinglePlusSearchFeedIdentifier) o;

        if (!gfyId.equals(that.gfyId)) {
            return false;
        }
        return searchTag.equals(that.searchTag);

    }

    public String getGfyId() {
        return gfyId;
    }

    public String getSearchTag() {
        return searchTag;
    }

    @Override
    public FeedType getType() {
        return SINGLE_PLUS_SEARCH_FEED_TYPE;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal identifiers hash alike.
        int result = gfyId.hashCode();
        result = 31 * result + searchTag.hashCode();
        return result;
    }

    /**
     * Only the tag is returned, so identifiers that differ just in gfyId get the same name.
     */
    @Override
    public String toName() {
        return searchTag;
    }

    @Override
    public String toString() {
        return "SinglePlusSearchFeedIdentifier{" +
                ", gfyId='" + gfyId + '\'' +
                ", searchTag='" + searchTag + '\'' +
                '}';
    }

    @Override
    public String toUniqueIdentifier() {
        // appendQueryParameter encodes the values, so a tag containing spaces or "&" survives a
        // round trip through create.
        return new Uri.Builder().scheme(SINGLE_PLUS_SEARCH_FEED_TYPE.getName()).authority
                (SINGLE_PLUS_SEARCH).appendQueryParameter(GFY_ID_KEY, gfyId)
                .appendQueryParameter(SEARCH_TAG_KEY, searchTag).build().toString();
    }
}
