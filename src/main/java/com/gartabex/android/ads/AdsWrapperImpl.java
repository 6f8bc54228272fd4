/*
 * Requests MoPub native ads for list and detail slots and one interstitial-style native ad, and
 * tracks which loads are still in flight. loadAd picks an ad unit id from string resources by
 * adType and records a LoadingAd in the synchronized loadingAds list. It then builds a MoPubNative
 * with its own MoPubNativeAdListener, registers renderers and starts the request.
 * LoadingAd.finished takes the entry out again, and isAdLoadingInProgress scans the list.
 * Interstitial state sits in one shared MoPubInterstitialAdListener, which holds the cookie and
 * the loaded ad. loadInterstitial requests only when none is held, and cleanUpInterstitialAd or a
 * delayed move to background clears it.
 */
package com.gartabex.android.ads;

import android.content.Context;
import android.location.Location;

import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.FlurryNativeAdRenderer;
import com.mopub.nativeads.FlurryViewBinder;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.Networking;
import com.gartabex.ads.AdsServiceListener;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.android.R;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsWrapperImpl implements AdsWrapper, GartaBexAPI.StateChangeListener {
    private static final String TAG = AdsWrapperImpl.class.getSimpleName();

    public static final String SPONSORED_TEXT_KEY = "sponsoredtext";

    /**
     * In-flight native loads. Single add and remove calls on the synchronized list are atomic, but
     * iteration must hold the list's own lock, as isAdLoadingInProgress does.
     */
    private final List<LoadingAd> loadingAds = Collections.synchronizedList(new ArrayList<LoadingAd>());
    /**
     * Shared by every interstitial request, so its cookie and native ad are what
     * isInterstitialAvailable, getInterstitialCookie and getInterstitialNativeAd report.
     */
    private MoPubInterstitialAdListener moPubInterstitialAdListener =
            new MoPubInterstitialAdListener();

    @Override
    public void initAdsWrapper(Object context) {
        Logger.debug(TAG, "initAdsWrapper()");
        // Switches MoPub networking to HTTPS for requests made after this call.
        Networking.useHttps(true);
    }

    @Override
    public void changedToForeground() {

    }

    @Override
    public void changedToBackground() {

    }

    @Override
    public void changedToBackgroundWithDelay() {
        // Dropping the held interstitial means the next loadInterstitial call finds none available
        // and requests a fresh one.
        if (moPubInterstitialAdListener != null) {
            moPubInterstitialAdListener.clearNativeAd();
        }
    }

    @Override
    public void changedToForegroundFromDelayed() {

    }

    @Override
    public void destroy() {

    }

    /**
     * contextContainer must be an AdCookie, because it is cast before any instanceof check.
     * Returns the started MoPubNative, or null when the cookie has no Context.
     */
    @Override
    public Object loadAd(int adType, Object contextContainer, AdsServiceListener adsServiceListener,
                         int tries, int maxRetries, Date birthday, String gender, Object location,
                         String targetInfo, double minimumPrice, String userId) {
        Logger.debug(TAG, "loadAd() - adType = " + adType);
        Logger.debug(TAG, "loadAd() - live build");
        LoadingAd loadingAd;
        // type 3 uses the detail ad unit, everything else the list ad unit
        if (adType == 3) {
            // A null Context returns before any LoadingAd is recorded, so isAdLoadingInProgress
            // keeps reporting false for this cookie.
            if (((AdCookie) contextContainer).getContext() != null) {
                loadingAd = new LoadingAd((AdCookie) contextContainer,
                    adType, ((AdCookie) contextContainer).getContext().
                                getString(R.string.mopub_live_detail_native_ad_id));
            } else {
                Logger.debug(TAG, "loadAd() - context is null");
                return null;
            }
        } else {
            if (((AdCookie) contextContainer).getContext() != null) {
                loadingAd = new LoadingAd((AdCookie) contextContainer, adType, ((AdCookie) contextContainer).getContext()
                    .getString(R.string.mopub_live_list_native_ad_id));
            } else {
                Logger.debug(TAG, "loadAd() - context is null");
                return null;
            }
        }
        // Recorded before the request starts, so a concurrent isAdLoadingInProgress for the same
        // type and cookie id already sees it.
        loadingAds.add(loadingAd);
        // tries and maxRetries are replaced by -1. The helper turns gender into keywords and local
        // extras, and location into the request location.
        Object ad = createAdMarvelBannerAdViewAndLoadAd(loadingAd, contextContainer, adsServiceListener,
                -1, -1, false, birthday, gender, targetInfo,
                location, minimumPrice, userId, false, false);

        return ad;
    }

    /**
     * An entry matches on equal adType and equal cookie ids, and two null ids count as equal.
     * Example: an entry with type 3 and id X matches a query with type 3 and id X, but not a query
     * with type 1 and id X, and not one with a null id.
     */
    @Override
    public boolean isAdLoadingInProgress(int adType, Object contextContainer) {
        boolean adLoadingInProgress = false;
        if (!(contextContainer instanceof AdCookie)) {
            return false;
        }
        AdCookie adKey = (AdCookie) contextContainer;
        // Holding the list lock blocks finished() from removing entries mid-loop, which would
        // otherwise risk a ConcurrentModificationException.
        synchronized (loadingAds) {
            for (LoadingAd loadingAd : loadingAds) {
                if (loadingAd.adType == adType && loadingAd.adKey != null &&
                        ((adKey.getId() == null && loadingAd.adKey.getId() == null) ||
                        (adKey.getId() != null && adKey.getId().equals(loadingAd.adKey.getId())))) {
                    adLoadingInProgress = true;
                    break;
                }
            }
        }
        return adLoadingInProgress;
    }

    @Override
    public boolean isInterstitialAvailable() {
        return moPubInterstitialAdListener.isNativeAdAvailable();
    }

    @Override
    public Object getInterstitialCookie() {
        return moPubInterstitialAdListener.getAdCookie();
    }

    @Override
    public Object getInterstitialNativeAd() {
        return moPubInterstitialAdListener.getNativeAd();
    }

    @Override
    public void loadInterstitial(Object adCookie, Date birthday, String gender, Object location,
                                 String targetInfo, double minimumPrice, String userId) {
        // Only one interstitial is requested at a time. While the listener still holds an ad, the
        // call only logs.
        if (!isInterstitialAvailable()) {
            Logger.debug(TAG, "loadInterstitial");

            AdCookie adCookie1 = ((AdCookie) adCookie);

            adCookie1.getActivity();
            Context context = adCookie1.getContext();
            StringBuilder stringBuilder = new StringBuilder();
            Map<String, Object> map = new HashMap<>();
            if (!Util.isEmpty(gender)) {
                Logger.debug(TAG, "createAdMarvelBannerAdViewAndLoadAd() - gender = " + gender.toLowerCase());
                // Builds the MoPub keyword string. For example, gender "Male" gives
                // "m_gender:male," with the trailing comma kept.
                stringBuilder.append("m_gender").append(":").append(gender.toLowerCase()).append(",");
                map.put("gender", gender.toLowerCase());
            }

            // Always passed to the request. Without a usable input it keeps the default
            // coordinates of a new Location.
            Location moPubLocation = new Location("moPubLocation");
            if (location != null) {
                // Location objects of any other type are ignored without a log line.
                if (location instanceof Location) {
                    Location location1 = (Location) location;
                    moPubLocation.setLongitude(location1.getLongitude());
                    moPubLocation.setLatitude(location1.getLatitude());
                    moPubLocation.setAccuracy(location1.getAccuracy());
                    map.put("location", location1);
                }
            }

            ViewBinder viewBinder = adCookie1.getViewBinder();
            MoPubNative moPubNative = new MoPubNative(context,
                    context.getString(R.string.mopub_interstitial_native_ad_id),
                    moPubInterstitialAdListener);
            // Set before the request so getInterstitialCookie returns the cookie this request was
            // made for.
            moPubInterstitialAdListener.setAdCookie(adCookie1);

            map.put("ad_choices_placement", 1);
            moPubNative.registerAdRenderer(new GooglePlayServicesAdRenderer(viewBinder));
            moPubNative.setLocalExtras(map);
            moPubNative.registerAdRenderer(new FacebookAdRenderer(viewBinder));
            // The Flurry binder extends the base binder with the video container view id.
            FlurryViewBinder flurryViewBinder = new FlurryViewBinder.Builder(viewBinder).videoViewId(R.id.flurry_video_container).build();
            MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            FlurryNativeAdRenderer flurryNativeAdRenderer = new FlurryNativeAdRenderer(flurryViewBinder);
            // Only the MoPub video renderer uses the cookie's media binder; the other renderers
            // share the plain view binder.
            MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(adCookie1.getMediaViewBinder());
            moPubNative.registerAdRenderer(flurryNativeAdRenderer);
            moPubNative.registerAdRenderer(moPubVideoNativeAdRenderer);
            moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

            final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                    RequestParameters.NativeAdAsset.TITLE,
                    RequestParameters.NativeAdAsset.TEXT,
                    RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                    RequestParameters.NativeAdAsset.ICON_IMAGE,
                    RequestParameters.NativeAdAsset.MAIN_IMAGE,
                    RequestParameters.NativeAdAsset.STAR_RATING);
            // The request is asynchronous; its outcome arrives on moPubInterstitialAdListener.
            moPubNative.makeRequest(new RequestParameters.Builder().keywords(stringBuilder.toString())
                    .location(moPubLocation).desiredAssets(desiredAssets).build());
        } else {
            Logger.debug(TAG, "not requesting interstitial since we already have one");
        }
    }

    @Override
    public boolean cleanUpInterstitialAd() {
        // Returns true only when a native ad was held and has now been cleared.
        boolean clearAd = false;
        if (moPubInterstitialAdListener.getNativeAd() != null) {
            moPubInterstitialAdListener.clearNativeAd();
            clearAd = true;
        }
        return clearAd;
    }

    public static void removeAd(Object contextContainer) {
    
    }

    /**
     * Check to see if this ad is the very first ad to be shown.
     *
     * @return always false
     */
    public static boolean isFirstRowAd(Object contextContainer) {
        boolean isFirstRowAd = false;

        return isFirstRowAd;
    }

    /**
     * Create a MoPub native ad for the given loading ad and start its request.
     *
     * @return the MoPubNative, or null if the container is not an AdCookie
     */
    private Object createAdMarvelBannerAdViewAndLoadAd(LoadingAd loadingAd, Object        contextContainer,
                                                       AdsServiceListener adsServiceListener, int tries,
                                                       int maxRetries, boolean locationMetrixEnabled,
                                                       Date birthday, String gender, String targetInfo,
                                                       Object location, double minimumPrice,
                                                       String userId, boolean disableAnimations,
                                                       boolean enableAppointment) {
        // The LoadingAd was already added by loadAd, so it is removed here. Otherwise
        // isAdLoadingInProgress would report this load as running with no request behind it.
        if (!(contextContainer instanceof AdCookie)) {
            Logger.debug(TAG, "createAdMarvelBannerAdViewAndLoadAd() cookie is not and ad cookie");
            loadingAds.remove(loadingAd);
            return null;
        }
        AdCookie adCookie = (AdCookie) contextContainer;
        adCookie.getActivity();
        Context context = adCookie.getContext();
        StringBuilder stringBuilder = new StringBuilder();
        Map<String, Object> map = new HashMap<>();
        if (!Util.isEmpty(gender)) {
            Logger.debug(TAG, "createAdMarvelBannerAdViewAndLoadAd() - gender = " + gender.toLowerCase());
            stringBuilder.append("m_gender").append(":").append(gender.toLowerCase()).append(",");
            map.put("gender", gender.toLowerCase());
        }

        Location moPubLocation = new Location("moPubLocation");
        if (location != null) {
            if (location instanceof Location) {
                Location location1 = (Location) location;
                moPubLocation.setLongitude(location1.getLongitude());
                moPubLocation.setLatitude(location1.getLatitude());
                moPubLocation.setAccuracy(location1.getAccuracy());
                map.put("location", location1);
            }
        }

        // The listener is created first because MoPubNative takes it at construction. It receives
        // the native ad afterwards through setNativeAd, and it holds the LoadingAd that the load
        // belongs to.
        MoPubNativeAdListener moPubNativeAdListener =
                new MoPubNativeAdListener(adsServiceListener, adCookie, loadingAd);
        // Uses the unit id chosen in loadAd, which is the detail unit for type 3 and the list unit
        // otherwise.
        MoPubNative moPubNative = new MoPubNative(context, loadingAd.adUnitId, moPubNativeAdListener);
        moPubNativeAdListener.setNativeAd(moPubNative);

        ViewBinder viewBinder = adCookie.getViewBinder();
        map.put("ad_choices_placement", 1);
        moPubNative.registerAdRenderer(new GooglePlayServicesAdRenderer(viewBinder));
        moPubNative.setLocalExtras(map);
        moPubNative.registerAdRenderer(new FacebookAdRenderer(viewBinder));
        FlurryViewBinder flurryViewBinder = new FlurryViewBinder.Builder(viewBinder).videoViewId(R.id.flurry_video_container).build();
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
        FlurryNativeAdRenderer flurryNativeAdRenderer = new FlurryNativeAdRenderer(flurryViewBinder);
        MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer = new MoPubVideoNativeAdRenderer(adCookie.getMediaViewBinder());
        moPubNative.registerAdRenderer(flurryNativeAdRenderer);
        moPubNative.registerAdRenderer(moPubVideoNativeAdRenderer);
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                RequestParameters.NativeAdAsset.TITLE,
                RequestParameters.NativeAdAsset.TEXT,
                RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                RequestParameters.NativeAdAsset.ICON_IMAGE,
                RequestParameters.NativeAdAsset.MAIN_IMAGE,
                RequestParameters.NativeAdAsset.STAR_RATING);
        moPubNative.makeRequest(new RequestParameters.Builder().keywords(stringBuilder.toString())
                .location(moPubLocation).desiredAssets(desiredAssets).build());

        // This MoPubNative is the object loadAd hands back to its caller.
        return moPubNative;
    }

    /**
     * Maps an age to a bracket label, starting from "65+" and narrowing by range. Example: 17
     * gives "13-17", 18 gives "18-24", 64 gives "55-64", and both 70 and 10 keep "65+".
     */
    private String getRangeGroup(int age) {
        String ageGroup = "65+";
        if(age > 12 && age < 18) {
            ageGroup = "13-17";
        } else if(age > 17 && age < 25) {
            ageGroup = "18-24";
        } else if(age > 24 && age < 35) {
            ageGroup = "25-34";
        } else if(age > 34 && age < 45) {
            ageGroup = "35-44";
        } else if(age > 44 && age < 55) {
            ageGroup = "45-54";
        } else if(age > 54 && age < 65) {
            ageGroup = "55-64";
        }
        return ageGroup;
    }

    /**
     * It is an inner, non-static class so that finished() can reach the outer loadingAds list. It
     * does not override equals, so remove(this) takes out this exact entry only.
     */
    class LoadingAd {
        private AdCookie adKey;
        private int adType;
        private String adUnitId;

        LoadingAd(AdCookie adKey, int adType, String adUnitId) {
            this.adKey = adKey;
            this.adType = adType;
            this.adUnitId = adUnitId;
        }

        /** The load has ended: isAdLoadingInProgress no longer reports it. */
        void finished() {
            loadingAds.remove(this);
        }
    }
}
