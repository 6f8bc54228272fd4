package com.gartabex.data;

/**
 * A place numbers are given in: its id, country and area code.
 */
public class TptnLocale {

    private String id;

    private String country;

    private String areaCode;

    public String getId() {
        return id;
    }

    public String getCountry() {
        return country;
    }

    public String getAreaCode() {
        return areaCode;
    }
}
