package com.belbelix.sdk.nativead;

/**
 * Manages ad positions in a list containing both
 * ad items and original content items.
 */
public interface StreamAdPositionTranslator {

    /**
     * Determines whether the supplied position should show an ad.
     *
     * @param position of the item in the potentially ad-adjusted list (i.e. the position the item would be if ads were present in the list)
     * @return true if the item is an ad
     */
    boolean isAdPosition(int position);

    /**
     * Find the next ad position. The range is exclusive (i.e. {@code (after, before)}). Zero denotes the first element.
     * Negative or zero values denote an invalid range, which will always result on failure.
     *
     * @param afterPosition  start position of the search (exclusive)
     * @param beforePosition end position of the search (exclusive)
     * @return the position on success, {@value StreamAdPositioning#NOT_FOUND} on failure
     */
    int nextAdPosition(int afterPosition, int beforePosition);

}
