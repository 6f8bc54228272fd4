/*
 * Connects the IronSource mediation SDK's rewarded video to the EarningsWrapper contract. init
 * holds the instance lock while it stores the currency name and listener and fetches the analytics
 * wrapper. Under the same lock it sets IronSource's global state (gender, listeners, user id) and
 * initializes the SDK with the cookie's activity and the key from resources. requestVideo logs an
 * analytics event, checks availability and shows a placement named from the lower-cased currency
 * and the placement id. The SDK callbacks in onRewardedVideoListener report failures and rewards
 * to the stored listener, and activity resume and pause are passed on to the SDK.
 */
package com.gartabex.android.earning;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SupersonicEarning implements EarningsWrapper {

    private static final String CONFIG_PRIORITY_TAG = "vid_priority_supersonic";
    private NPAnalyticsWrapper npAnalyticsWrapper;
    private String TAG = SupersonicEarning.class.getSimpleName();
    /**
     * Placement prefix; init replaces it with the currency name, and requestVideo uses "usd_" when
     * it is null or empty.
     */
    private String currency = "usd";

    private int videoAdPriority = 0;

    private EarningServiceListener earningServiceListener;

    /**
     * Uses the supersonic_key string resource whenever a context is given; with a null context the
     * literal default is returned.
     */
    private String getAppKey(final Context context) {
        String appKey = "YOUR_SUPERSONIC_APP_KEY";
        if(context!=null) {
            appKey = context.getString(R.string.supersonic_key);
        }
        Logger.debug(TAG, "getAppKey appKey: " + appKey);
        return appKey;
    }

    @Override
    public void init(EarningCookie earningCookie, EarningServiceListener earningServiceListener, String currencyType, String userId, String currencyName, final String appSecret, final String appKey, Date birthday) {

        // Locks the instance so that concurrent init calls do not interleave the field writes and
        // the global SDK setup.
        synchronized(SupersonicEarning.this) {
            this.currency = currencyName;

            // Any other cookie type first reports FAILED to the listener, then throws, so the
            // caller gets both signals.
            if ((earningCookie instanceof EarningCookieImpl)) {
                EarningCookieImpl earningCookieImpl = (EarningCookieImpl) earningCookie;
                Context context = earningCookieImpl.getContext();
                GartaBexAPI gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
                npAnalyticsWrapper = gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper();

                Logger.debug(TAG, "init SSAFactory.getPublisherInstance()");
                this.earningServiceListener = earningServiceListener;
                String key = getAppKey(context);
                // With an empty key nothing is passed to IronSource, though the listener and
                // analytics wrapper are already stored.
                if (!TextUtils.isEmpty(key)) {

                    if (currencyType != null) {

                        // currencyType is matched exactly against "M" and "F" to set gender; any
                        // other value, including lower case, leaves gender unset.
                        if (currencyType.equals("M")) {
                            IronSource.setGender("male");
                        } else if (currencyType.equals("F")) {
                            IronSource.setGender("female");
                        }
                    }


                    // The listeners and user id are set before IronSource.init; the listener is a
                    // final field, so each init registers the same instance.
                    IronSource.setRewardedVideoListener(onRewardedVideoListener);
                    IronSource.setLogListener(new LogListener() {
                        @Override
                        public void onLog(IronSourceLogger.IronSourceTag tag, String message, int logLevel) {
                            Logger.debug(TAG, "mLogListener - level: " + logLevel + " - message: " + message);
                        }
                    });
                    IronSource.setUserId(userId);


                    IronSource.init(earningCookieImpl.getActivity(), key);

                } else {
                    Logger.debug(TAG, "mMediationAgent is null OR appKey is empty OR isVideoInitialize OR isVideoInitializing");
                }

            } else {
                earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.FAILED);
                throw new IllegalArgumentException("The first parameters has to be an EarningCookie");
            }
        }
    }

    @Override
    public void showOfferWall(EarningCookie earningCookie, String s) {

        if (this.earningServiceListener != null) {
        } else {
            Logger.debug(TAG, "earningServiceListener is null");
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onResume(final Object context) {

        try {

            // The cast requires an Activity. Here a wrong type is caught and logged, while in
            // onPause the exception propagates.
            IronSource.onResume((Activity) context);

        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void onStart(Object context) {
    }

    @Override
    public void onDestroy(Object context) {
        Logger.debug(TAG, "onDestroy");


    }

    @Override
    public void onStop(Object context) {
    }

    @Override
    public void onPause(Object context) {
        IronSource.onPause((Activity) context);
    }

    @Override
    public void requestVideo(final EarningCookie cookie, String placementId) {
        Logger.debug(TAG, "requestVideo \u2013 start");

        // Analytics is logged only if init got far enough to fetch the wrapper.
        if (npAnalyticsWrapper != null) {
            HashMap<String, String> metaData = new HashMap<>();
            metaData.put("note", TAG);
            npAnalyticsWrapper.buildLogEvent("requestVideo", metaData);
        }

        if (earningServiceListener != null) {
            Logger.debug(TAG, "requestVideo \u2013 listener not null");

            // An unavailable video is reported as NO_VIDEO and nothing is shown.
            if (!IronSource.isRewardedVideoAvailable()) {
                Logger.debug(TAG, "requestVideo \u2013 videos not available");
                earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
                return;
            }

            // The placement name is currency plus id: currency "Coins" with placementId "home"
            // gives coins_home, and a null or empty currency gives usd_home.
            String fullPlacement = "usd_" + placementId;
            if (currency != null && !TextUtils.isEmpty(currency))  {
                fullPlacement = currency.toLowerCase() + "_" + placementId;
                Logger.debug(TAG, "requestVideo building placementName: " + fullPlacement);
            }
            IronSource.showRewardedVideo(fullPlacement);

            // onShowVideo is signalled as soon as the show call returns, not from an SDK start
            // callback.
            earningServiceListener.onShowVideo();

        } else {
            Logger.debug(TAG, "earningServiceListener is null");
        }
    }

    /**
     * One final instance serves every init call; it is the reward callback, not the close, that
     * reports onWatchVideoSuccess.
     */
    private final RewardedVideoListener onRewardedVideoListener = new RewardedVideoListener() {
        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            Logger.debug(TAG, "onRewardedVideoAvailabilityChanged \u2013 available: " + available);
        }

        @Override
        public void onRewardedVideoAdStarted() {
            Logger.debug(TAG, "mSSAListener - onVideoStart");

        }

        @Override
        public void onRewardedVideoAdClosed() {
            Logger.debug(TAG, "mSSAListener - onVideoFinish");



            if (earningServiceListener != null) {
                Logger.debug(TAG, "mSSAListener - earningServiceListener != null - onVideoFinish");
            } else {
                Logger.debug(TAG, "mSSAListener - onVideoFinish - earningServiceListener == null");
            }
        }

        // A show failure goes through onWatchVideoError, while the availability check in
        // requestVideo uses onShowVideoError.
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
            Logger.debug(TAG, "mSSAListener - onVideoFail");
            if (earningServiceListener != null) {
                earningServiceListener.onWatchVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
            } else {
                Logger.debug(TAG, "mSSAListener - onVideoFail - earningServiceListener == null");
            }
        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            // Each reward triggers onWatchVideoSuccess; the placement's reward name and amount are
            // only logged.
            Logger.debug(TAG, "onRewardedVideoAdRewarded \u2013 placement: " + placement.getPlacementName() + " rewardName: " + placement.getRewardName() + " rewardAmount: " + placement.getRewardAmount());
            if (earningServiceListener != null) {
                Logger.debug(TAG, "mSSAListener - earningServiceListener != null - onVideoFinish");
                earningServiceListener.onWatchVideoSuccess();
            } else {
                Logger.debug(TAG, "mSSAListener - onVideoFinish - earningServiceListener == null");
            }
        }

    };

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        // Reads the integer stored under vid_priority_supersonic; the value is only kept here and
        // returned by getVideoAdPriority.
        videoAdPriority = firebaseConfigService.getIntegerValue(CONFIG_PRIORITY_TAG);
        Logger.debug(TAG, "setVideoAdPriority videoAdPriority: " + videoAdPriority);
    }
}
