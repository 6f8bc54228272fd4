/*
 * This ad type for native placements supplies fixed identifier strings to the Ad superclass and
 * initializes the shared BannerCapStore with the app context.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;

import com.appnext.core.Ad;
import com.appnext.core.callbacks.OnECPMLoaded;

public class Native extends Ad {

    private static final String TID = "300";
    protected static final String VID = "2.0.6.462";

    @Override
    public String getAUID() {
        return "500";
    }

    @Override
    public String getTID() {
        return TID;
    }

    @Override
    public String getVID() {
        return VID;
    }

    /**
     * The store is initialized after super, so each new instance reloads the cap list from
     * preferences.
     */
    public Native(Context context, String placementID) {
        super(context, placementID);
        BannerCapStore.getInstance().init(context);
    }

    @Override
    public void loadAd() {

    }

    @Override
    public void showAd() {

    }

    @Override
    public boolean isAdLoaded() {
        return false;
    }

    @Override
    public void getECPM(OnECPMLoaded cb) {

    }

    @Override
    protected int getCount() {
        return super.getCount();
    }

    @Override
    protected void setCount(int count) {
        super.setCount(count);
    }
}
