package com.belbelix.sdk.network;

/**
 * This class model a tuple of two elements
 *
 */

public class DoublePair {

    /**
     * Both values are boxed, may be null and can be changed freely by any caller.
     */
    public Double first;
    public Double second;
}
