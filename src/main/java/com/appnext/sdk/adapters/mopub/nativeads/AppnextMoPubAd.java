package com.appnext.sdk.adapters.mopub.nativeads;

import com.appnext.appnextsdk.API.AppnextAd;

/**
 * An AppnextAd as the MoPub adapter sees it, with the zone it was served for (its privacy link
 * carries it).
 */
public class AppnextMoPubAd extends AppnextAd {

    public AppnextMoPubAd(AppnextAd ad) {
        super(ad);
    }

    @Override
    public String getZoneID() {
        return super.getZoneID();
    }
}
