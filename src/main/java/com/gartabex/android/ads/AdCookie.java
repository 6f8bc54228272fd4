package com.gartabex.android.ads;

import android.app.Activity;
import android.content.Context;

import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.ViewBinder;

/**
 * What a screen hands to AdsWrapperImpl for one ad slot: its context, the slot's id (a load in
 * progress is matched by ad type and this id) and the binders an ad is put into the views with.
 */
public class AdCookie {
    private final Context context;
    private final String id;
    private final ViewBinder viewBinder;
    private final MediaViewBinder mediaViewBinder;

    public AdCookie(Context context, String id, ViewBinder viewBinder, MediaViewBinder mediaViewBinder) {
        this.context = context;
        this.id = id;
        this.viewBinder = viewBinder;
        this.mediaViewBinder = mediaViewBinder;
    }

    public Context getContext() {
        return context;
    }

    /** The context when it is an Activity, else null. */
    public Activity getActivity() {
        return context instanceof Activity ? (Activity) context : null;
    }

    public String getId() {
        return id;
    }

    public ViewBinder getViewBinder() {
        return viewBinder;
    }

    public MediaViewBinder getMediaViewBinder() {
        return mediaViewBinder;
    }
}
