package com.appnext.core;

/**
 * An ad of the Appnext ad server, known by its banner id (BannerCapStore caps banners by it).
 */
public class AppnextAd {
    private final String bannerID;

    protected AppnextAd(String bannerID) {
        this.bannerID = bannerID;
    }

    public String getBannerID() {
        return bannerID;
    }
}
