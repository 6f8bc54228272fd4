/*
 * Holds the parameters of a native ad request through chained setters that each return the same
 * object. Text values are URL-encoded on entry, so the getters return already-escaped strings.
 * Count is clamped to at least one, and the two video lengths are checked against each other, with
 * 0 meaning no bound.
 */
package com.appnext.appnextsdk.API;

import android.util.Log;

import java.net.URLEncoder;

public class AppnextAdRequest {
    private String       category;
    private int          count;
    private String       postback   = "";
    private int          maxVideoLength;
    private int          minVideoLength;

    /**
     * Defaults give one ad, an empty category and both video bounds at 0, which the setters treat
     * as unset.
     */
    public AppnextAdRequest() {
        count            = 1;
        category         = "";
        maxVideoLength   = 0;
        minVideoLength   = 0;
    }

    public String getCategory() { return category; }

    public int getCount() {
        return count;
    }

    public int getMaxVideoLength() {
        return maxVideoLength;
    }

    public int getMinVideoLength() {
        return minVideoLength;
    }

    public String getPostback() {
        return postback;
    }

    /**
     * A null category becomes "" before encoding, and "games & apps" is stored as
     * "games+%26+apps". If encoding throws, the error is logged and the stored value becomes "",
     * not the raw text.
     */
    public AppnextAdRequest setCategory(String category) {
        if (category == null) {
            category = "";
        }
        String catStringEncoded = "";
        try {
            catStringEncoded = URLEncoder.encode(category, "UTF-8");
        } catch (Throwable t) {
            Log.e("appnext native ads SDK", "categoty text encoding error, please check your parameters.");
        }
        this.category = catStringEncoded;
        return this;
    }

    /**
     * Values below 1 are raised to 1, so setCount(0) stores 1.
     */
    public AppnextAdRequest setCount(int count) {
        if (count < 1) {
            count = 1;
        }
        this.count = count;
        return this;
    }

    public AppnextAdRequest setPostback(String postback) {
        if (postback == null) {
            postback = "";
        }
        String postbackstringEncoded = "";
        try {
            postbackstringEncoded = URLEncoder.encode(postback, "UTF-8");
        } catch (Throwable t) {
            Log.e("appnext native ads SDK", "postback text encoding error, please check your parameters.");
        }
        this.postback = postbackstringEncoded;
        return this;
    }

    /**
     * Only negatives are rejected outright. The min check applies once min is above 0, so with min
     * 10 both 5 and 0 throw here.
     */
    public AppnextAdRequest setMaxVideoLength(int maxVideoLength) {
        if (maxVideoLength < 0) {
            throw new IllegalArgumentException("Max Length must be higher than 0");
        }
        if (getMinVideoLength() > 0 && maxVideoLength < getMinVideoLength()) {
            throw new IllegalArgumentException("Max Length cannot be lower than min length");
        }
        this.maxVideoLength = maxVideoLength;
        return this;
    }

    /**
     * This mirrors the max check: with max 30, 40 throws and 20 is stored.
     */
    public AppnextAdRequest setMinVideoLength(int minVideoLength) {
        if (minVideoLength < 0) {
            throw new IllegalArgumentException("Min Length must be higher than 0");
        }
        if (getMaxVideoLength() > 0 && minVideoLength > getMaxVideoLength()) {
            throw new IllegalArgumentException("Min Length cannot be higher than max length");
        }
        this.minVideoLength = minVideoLength;
        return this;
    }
}
