/*
 * Routes ad and earnings requests for the logged-in user to the wrappers it is built with. List,
 * detail and interstitial calls first check showsAds, which reads the user's entitlement on every
 * call. The first such call initialises the AdsWrapper with the context it was given.
 * initEarnings, offer-wall and lifecycle calls go over allEarningsWrappers, a fresh list with the
 * Tapjoy wrapper first. requestVideo picks only among the other wrappers. initEarnings is where
 * each wrapper's loadVideoAdPriorityFromConfig runs, and requestVideo then compares
 * getVideoAdPriority.
 */
package com.gartabex.ads.impl;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.AdsServiceListener;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.User;
import com.gartabex.location.LocationService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads and earnings for the logged-in user. List, detail and interstitial ads are loaded through
 * the AdsWrapper (initialised on first use), targeted by the user's id; a user holding the ad-free
 * entitlement gets none. Rewarded video and the offer wall go to the EarningsWrappers given: a
 * video to the source of highest priority from the remote config, the offer wall to Tapjoy.
 * The wrapper already answers on the UI thread; storage and location add nothing to the ads here.
 */
public class AdsServiceImpl implements AdsService, GartaBexAPI.StateChangeListener, Destroyable {
    private static final String TAG = AdsServiceImpl.class.getSimpleName();

    private final AdsWrapper adsWrapper;
    private final FirebaseConfigService firebaseConfigService;
    private final UserService userService;
    private final EarningsWrapper tapjoyEarningsWrapper;
    /**
     * Copy of the wrappers passed in, in their order. The Tapjoy wrapper is kept apart, so
     * requestVideo never picks it, while initEarnings and the lifecycle calls reach it through
     * allEarningsWrappers.
     */
    private final List<EarningsWrapper> earningsWrappers = new ArrayList<>();
    /**
     * Guarded by the synchronized initAdsWrapper. It is set before the wrapper's init call, so an
     * init that throws is not tried again.
     */
    private boolean adsWrapperInitialized;

    /**
     * uiHandler, storage and locationService are accepted but not kept. A null list leaves
     * earningsWrappers empty, and a given list is copied element by element, so later changes to
     * it are not seen here.
     */
    public AdsServiceImpl(AdsWrapper adsWrapper, UIHandler uiHandler, FirebaseConfigService firebaseConfigService,
                          StorageWrapper storage, UserService userService, LocationService locationService,
                          EarningsWrapper tapjoyEarningsWrapper, List<EarningsWrapper> earningsWrappers) {
        this.adsWrapper = adsWrapper;
        this.firebaseConfigService = firebaseConfigService;
        this.userService = userService;
        this.tapjoyEarningsWrapper = tapjoyEarningsWrapper;
        if (earningsWrappers != null) {
            this.earningsWrappers.addAll(earningsWrappers);
        }
    }

    /** True unless the logged-in user holds the ad-free entitlement. */
    private boolean showsAds() {
        // Reads the logged-in user on each call, so a login, logout or new entitlement takes
        // effect at the next ad call with no state held here. What hasAdFree does with a null user
        // is decided in EntitlementUtil.
        return !EntitlementUtil.hasAdFree(userService.getLoggedInUser());
    }

    private String userId() {
        User user = userService.getLoggedInUser();
        // Null when nobody is logged in, and that null is passed on as the user id.
        return user == null ? null : user.getUserId();
    }

    /**
     * synchronized so that two first loads on different threads cannot both initialise the
     * wrapper. The context is whatever object the caller passed, a container or an ad cookie, and
     * only the first one is ever used.
     */
    private synchronized void initAdsWrapper(Object context) {
        if (!adsWrapperInitialized) {
            adsWrapperInitialized = true;
            adsWrapper.initAdsWrapper(context);
        }
    }

    @Override
    public Object loadAd(int adType, Object contextContainer, AdsServiceListener adsServiceListener) {
        // The entitlement check comes before the in-progress check and before init, so an ad-free
        // user gets null without the wrapper being touched.
        if (!showsAds()) {
            Logger.debug(TAG, "loadAd() - ad-free user");
            return null;
        }
        // A second request for the same ad type and container while one is running returns null
        // instead of starting a duplicate load.
        if (adsWrapper.isAdLoadingInProgress(adType, contextContainer)) {
            Logger.debug(TAG, "loadAd() - already loading adType = " + adType);
            return null;
        }
        initAdsWrapper(contextContainer);
        // Only the ad type, container, listener and user id are filled in; the remaining arguments
        // are passed as zero or null.
        return adsWrapper.loadAd(adType, contextContainer, adsServiceListener, 0, 0, null, null, null,
                null, 0, userId());
    }

    @Override
    public boolean isAdLoadingInProgress(int adType, Object contextContainer) {
        return adsWrapper.isAdLoadingInProgress(adType, contextContainer);
    }

    @Override
    public void loadInterstitial(Object adCookie) {
        // An ad-free user gets no interstitial load, and no wrapper init is triggered from here.
        if (showsAds()) {
            initAdsWrapper(adCookie);
            adsWrapper.loadInterstitial(adCookie, null, null, null, null, 0, userId());
        }
    }

    @Override
    public boolean isInterstitialAvailable() {
        // Short-circuits, so an ad-free user sees false even when the wrapper still holds an
        // interstitial loaded earlier.
        return showsAds() && adsWrapper.isInterstitialAvailable();
    }

    @Override
    public Object getInterstitialCookie() {
        // Unlike getInterstitialNativeAd, this is not gated by showsAds.
        return adsWrapper.getInterstitialCookie();
    }

    @Override
    public Object getInterstitialNativeAd() {
        return showsAds() ? adsWrapper.getInterstitialNativeAd() : null;
    }

    @Override
    public boolean cleanUpInterstitialAd() {
        return adsWrapper.cleanUpInterstitialAd();
    }

    private List<EarningsWrapper> allEarningsWrappers() {
        // A new list on each call, with Tapjoy at index 0, so Tapjoy is initialised and gets each
        // lifecycle call before the others.
        List<EarningsWrapper> all = new ArrayList<>(earningsWrappers);
        if (tapjoyEarningsWrapper != null) {
            all.add(0, tapjoyEarningsWrapper);
        }
        return all;
    }

    @Override
    public void initEarnings(EarningCookie earningCookie, EarningServiceListener earningServiceListener) {
        User user = userService.getLoggedInUser();
        // Read once for all wrappers, while userId() below reads the logged-in user again for each
        // wrapper.
        String currencyType = user == null ? null : user.getCurrencyType();
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            // For each wrapper, the priority is loaded before init is called.
            earningsWrapper.loadVideoAdPriorityFromConfig(firebaseConfigService);
            earningsWrapper.init(earningCookie, earningServiceListener, currencyType, userId(), null, null,
                    null, null);
        }
    }

    @Override
    public boolean requestVideo(EarningCookie earningCookie) {
        // The remote switch turns rewarded video off regardless of any priorities.
        if (!firebaseConfigService.getRewardedVideoEnabled()) {
            return false;
        }
        EarningsWrapper best = null;
        // Only earningsWrappers are searched, not Tapjoy. A priority of zero or less excludes a
        // wrapper, and strict greater-than keeps the earliest one on a tie. Example: priorities 0,
        // 3, 3, 1 pick the second wrapper.
        for (EarningsWrapper earningsWrapper : earningsWrappers) {
            if (earningsWrapper.getVideoAdPriority() > 0
                    && (best == null || earningsWrapper.getVideoAdPriority() > best.getVideoAdPriority())) {
                best = earningsWrapper;
            }
        }
        if (best == null) {
            Logger.debug(TAG, "requestVideo() - no video source enabled");
            return false;
        }
        // true means a source was asked for a video, not that one is ready.
        best.requestVideo(earningCookie, null);
        return true;
    }

    @Override
    public void showOfferWall(EarningCookie earningCookie) {
        // Without a Tapjoy wrapper this does nothing.
        if (tapjoyEarningsWrapper != null) {
            tapjoyEarningsWrapper.showOfferWall(earningCookie, null);
        }
    }

    @Override
    public void onStart(Object context) {
        // Each lifecycle call is forwarded to every earnings wrapper, Tapjoy first; the AdsWrapper
        // gets none of them.
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            earningsWrapper.onStart(context);
        }
    }

    @Override
    public void onResume(Object context) {
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            earningsWrapper.onResume(context);
        }
    }

    @Override
    public void onPause(Object context) {
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            earningsWrapper.onPause(context);
        }
    }

    @Override
    public void onStop(Object context) {
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            earningsWrapper.onStop(context);
        }
    }

    @Override
    public void onDestroy(Object context) {
        for (EarningsWrapper earningsWrapper : allEarningsWrappers()) {
            earningsWrapper.onDestroy(context);
        }
    }

    /**
     * Foreground and background changes need no work here.
     */
    @Override
    public void changedToForeground() {
    }

    @Override
    public void changedToBackground() {
    }

    @Override
    public void changedToBackgroundWithDelay() {
    }

    @Override
    public void changedToForegroundFromDelayed() {
    }

    /** At logout the held interstitial goes with the user. */
    @Override
    public void destroy() {
        // Only the interstitial is cleared. adsWrapperInitialized stays true, so the wrapper is
        // not initialised again for the next user.
        adsWrapper.cleanUpInterstitialAd();
    }
}
