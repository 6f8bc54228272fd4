/*
 * Wraps one AppnextAd as a MoPub StaticNativeAd. The constructor copies the title, text, rating,
 * images, privacy link and call-to-action into the static fields, and the overrides tie MoPub's
 * view lifecycle to the SDK. prepare registers the view for impressions and clicks, and clear
 * undoes that. recordImpression and handleClick each create a fresh AppnextMoPubAPI to report
 * their event, finishing any previous instance, and destroy finishes the last one.
 */
package com.appnext.sdk.adapters.mopub.nativeads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.appnext.appnextsdk.API.AppnextAd;
import com.mopub.nativeads.ImpressionTracker;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.StaticNativeAd;

import java.text.NumberFormat;
import java.util.Random;

class AppnextMoPubCustomNativeAd extends StaticNativeAd {

    private final ImpressionTracker mImpressionTracker;

    private final NativeClickHandler mNativeClickHandler;

    private final AppnextAd ad;

    private final boolean trackImpression;

    private final String placementID;

    /**
     * Holds the API used for the latest impression or click report. It is replaced on each report
     * and finished in destroy.
     */
    private AppnextMoPubAPI api;

    @SuppressLint("LongLogTag")
    AppnextMoPubCustomNativeAd(ImpressionTracker mImpressionTracker,
                               NativeClickHandler mNativeClickHandler,
                               AppnextAd ad,
                               String placementID,
                               boolean trackImpression) {
        this.mImpressionTracker = mImpressionTracker;
        this.mNativeClickHandler = mNativeClickHandler;
        this.ad = ad;
        this.placementID = placementID;
        this.trackImpression = trackImpression;
        setTitle(ad.getAdTitle());
        setText(ad.getAdDescription());
        try {
            // The rating is parsed with the default locale's NumberFormat, so "4.5" gives 4.5 in a
            // dot-decimal locale. A null or non-numeric rating leaves the star rating unset and is
            // only logged.
            setStarRating(NumberFormat.getInstance().parse(ad.getStoreRating()).doubleValue());
        } catch (Throwable t) {
            Log.e("AppnextMoPubCustomNativeAd", "Store Rating not number");
        }
        setIconImageUrl(ad.getImageURL());
        setMainImageUrl(ad.getWideImageURL());
        final AppnextMoPubAd mopubAd = new AppnextMoPubAd(ad);
        // The query value is the zone ID with one random digit from 0 to 9 placed before it and
        // one after it.
        String PRIVACY_ICON_CLICK_THROUGH_URL = "http://www.adprivacy.example/privacy_policy/index.html?z=" + (new Random()).nextInt(10) + mopubAd.getZoneID() + (new Random()).nextInt(10);
        setPrivacyInformationIconClickThroughUrl(PRIVACY_ICON_CLICK_THROUGH_URL);
        String ctaButtonText = "Install";
        // Falls back to "Install" when the button text is null or empty.
        if (ad.getButtonText() != null && ad.getButtonText().length() > 0) {
            ctaButtonText = ad.getButtonText();
        }
        setCallToAction(ctaButtonText);
    }

    private Activity getActivity(@NonNull View view) {
        Context context = view.getContext();
        // Unwraps ContextWrapper layers until an Activity is found. It returns null if the chain
        // ends at a context that is not a wrapper.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }

        return null;
    }

    @Override
    public void clear(@NonNull View view) {
        if (trackImpression) {
            mImpressionTracker.removeView(view);
        }
        mNativeClickHandler.clearOnClickListener(view);
    }

    @Override
    public void destroy() {
        if (api != null) {
            api.finish();
            api = null;
        }
    }

    @Override
    public void handleClick(@NonNull View view) {
        if (api != null) {
            api.finish();
            api = null;
        }
        notifyAdClicked();
        Activity activity = getActivity(view);
        // Uses the Activity when one is found, otherwise the view's own context.
        Context context = activity;
        if (activity == null) {
            context = view.getContext();
        }
        api = new AppnextMoPubAPI(context, placementID);
        api.adClicked(ad);
    }

    @Override
    public void prepare(@NonNull View view) {
        // With tracking on, the ImpressionTracker later calls recordImpression. Otherwise the
        // impression is reported at once, guarded so that repeated prepare calls report it only
        // once.
        if (trackImpression) {
            mImpressionTracker.addView(view, this);
        } else if (!isImpressionRecorded()) {
            setImpressionRecorded();
            notifyAdImpressed();
        }
        mNativeClickHandler.setOnClickListener(view, this);
    }

    @Override
    public void recordImpression(@NonNull View view) {
        // Does nothing when trackImpression is false, because prepare has already reported the
        // impression in that case.
        if (trackImpression) {
            if (api != null) {
                api.finish();
                api = null;
            }
            api = new AppnextMoPubAPI(view.getContext(), placementID);
            api.adImpression(ad);
            setImpressionRecorded();
            notifyAdImpressed();
        }
    }

}
