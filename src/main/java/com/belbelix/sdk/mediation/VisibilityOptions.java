package com.belbelix.sdk.mediation;

public class VisibilityOptions {


    /**
     * The minimum percentage, from 0 to 100, of a view's area that must be visible.
     */
    final int threshold;

    /**
     * The threshold is stored as given; no range check happens here.
     */
    public VisibilityOptions(int threshold) {
        this.threshold = threshold;
    }
}
