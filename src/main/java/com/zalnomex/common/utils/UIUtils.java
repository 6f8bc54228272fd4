package com.zalnomex.common.utils;

public class UIUtils {

    /**
     * True if the item at position lies in the last row of a grid of count items with spanCount
     * columns.
     */
    public static boolean isLastRow(int count, int position, int spanCount) {
        int lastRowStart = ((count - 1) / spanCount) * spanCount;
        return position >= lastRowStart && position < count;
    }
}
