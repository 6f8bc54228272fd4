package com.appnext.core;

import android.content.Context;

import com.appnext.core.callbacks.OnECPMLoaded;

/**
 * Base of the Appnext ad formats: an ad placement of an app, with the ids the format reports
 * itself by and the number of ads it asks for.
 */
public abstract class Ad {
    protected Context context;
    protected String placementID;
    private int count = 1;

    public Ad(Context context, String placementID) {
        this.context = context;
        this.placementID = placementID;
    }

    public abstract String getAUID();

    public abstract String getTID();

    public abstract String getVID();

    public abstract void loadAd();

    public abstract void showAd();

    public abstract boolean isAdLoaded();

    public abstract void getECPM(OnECPMLoaded cb);

    protected int getCount() {
        return count;
    }

    protected void setCount(int count) {
        this.count = count;
    }
}
