package com.appnext.sdk.adapters.mopub.nativeads;

import android.content.Context;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;

/**
 * The AppnextAPI of the MoPub adapter, which reports its ad's clicks and impressions itself.
 */
public class AppnextMoPubAPI extends AppnextAPI {

    public AppnextMoPubAPI(Context context, String placementID) {
        super(context, placementID);
    }

    @Override
    public void adClicked(AppnextAd ad) {
        super.adClicked(ad);
    }

    @Override
    public void adImpression(AppnextAd ad) {
        super.adImpression(ad);
    }
}
