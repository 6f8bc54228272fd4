/*
 * Connects the MobVista rewarded-video SDK to the EarningsWrapper contract. init stores the user
 * id and listener, then calls MVRewardVideoHandler.preload with that user id on the UI thread of
 * the cookie's activity. requestVideo picks an ad unit from the logged-in user's country and
 * builds a new handler wired to the shared rewardVideoListener. It then shows a video that is
 * already ready, or starts a load. The SDK callbacks pass load, show and completion events to the
 * listener stored by init, so init must run before any request. The priority is read from remote
 * config under its own key.
 */
package com.gartabex.android.earning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.RewardVideoListener;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MobVistaEarning implements EarningsWrapper {

    private static final String TAG = "MobVistaEarning";
    private static final String CONFIG_PRIORITY_TAG = "vid_priority_mobvista";

    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Replaced on each requestVideo that finds an ad unit, by a handler for that unit; null until
     * then.
     */
    private MVRewardVideoHandler mMvRewardVideoHandler;
    private String userId;
    private EarningServiceListener earningServiceListener;
    /**
     * Ordering weight set by loadVideoAdPriorityFromConfig; it stays 0 until that runs.
     */
    private int videoAdPriority;
    /**
     * Bound to the main looper so onShowVideo reaches the listener on the UI thread, whatever
     * thread the SDK calls back on.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void init(EarningCookie earningCookie, EarningServiceListener earningServiceListener, String extra, String userId, String s2, String appSecret, String appKey, Date birthday) {

        // The cast requires the app's own cookie type; any other EarningCookie throws
        // ClassCastException here.
        final EarningCookieImpl cookie = (EarningCookieImpl) earningCookie;

        this.userId = userId;
        this.earningServiceListener = earningServiceListener;

        // runOnUiThread runs the preload at once if init is already on the UI thread; otherwise it
        // is queued there and runs after init returns.
        cookie.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MVRewardVideoHandler.preload(userId);
            }
        });
    }

    /**
     * Maps the logged-in user's country to a string resource, ignoring case. For example "us"
     * yields mobvista_us_app_id. A missing user, an empty country, or any country other than US or
     * CA returns null, which requestVideo reports as NO_VIDEO.
     */
    private String getAdUnit(Context context, GartaBexAPI gartaBexAPI) {

        String adUnit = null;
        User user = gartaBexAPI.getUserService().getLoggedInUser();

        if (user != null) {
            String country = user.getCountry();
            if (!TextUtils.isEmpty(country)) {
                if ("US".equalsIgnoreCase(country)) {
                    adUnit = context.getString(R.string.mobvista_us_app_id);
                } else if ("CA".equalsIgnoreCase(country)) {
                    adUnit = context.getString(R.string.mobvista_ca_app_id);
                }
            }
        }

        return adUnit;
    }

    @Override
    public void destroy() {

    }

    @Override
    public void onResume(final Object context) {

    }

    @Override
    public void onStart(Object context) {

    }

    @Override
    public void onDestroy(Object context) {

    }

    @Override
    public void onStop(Object context) {

    }

    @Override
    public void onPause(Object context) {

    }

    @Override
    public void requestVideo(final EarningCookie cookie, String extraData) {

        Logger.debug(TAG, "requestVideo");

        final EarningCookieImpl earningCookieImpl = (EarningCookieImpl) cookie;
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) earningCookieImpl.getContext().getApplicationContext()).getGartaBexAPI();

        String adUnit = getAdUnit(earningCookieImpl.getContext(), gartaBexAPI);

        Logger.debug(TAG, "adUnit " + adUnit);

        if (!TextUtils.isEmpty(adUnit)) {

            // A new handler is built per request, so the ad unit follows the user's current
            // country. The listener is attached before isReady/load so that load results are
            // delivered.
            mMvRewardVideoHandler = new MVRewardVideoHandler(earningCookieImpl.getActivity(), adUnit);

            mMvRewardVideoHandler.setRewardVideoListener(rewardVideoListener);

            // A ready video is shown at once with the stored user id. Otherwise load() starts, and
            // a successful load only reports onVideoReady; this call does not show the video
            // afterwards.
            if (mMvRewardVideoHandler.isReady()) {
                mMvRewardVideoHandler.show(adUnit, userId);
            } else {
                mMvRewardVideoHandler.load();
            }
        } else {
            // With no ad unit for the user's country the SDK is never touched, and the request
            // fails as NO_VIDEO.
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
        }
    }

    /**
     * Shared by every handler created in requestVideo; each callback forwards to the listener
     * stored by init.
     */
    private RewardVideoListener rewardVideoListener = new RewardVideoListener() {

        @Override
        public void onVideoLoadSuccess(String s) {
            Logger.debug(TAG, "onVideoLoadSuccess");

            earningServiceListener.onVideoReady();


        }

        @Override
        public void onVideoLoadFail(String s) {
            Logger.debug(TAG, "onVideoLoadFail " + s);

            // A load failure and a show failure (onShowFail) both reach the caller as the same
            // NO_VIDEO error.
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);

        }

        @Override
        public void onVideoAdClicked(String s) {
            Logger.debug(TAG, "onVideoAdClicked");

        }

        @Override
        public void onVideoStart(final String s) {
            Logger.debug(TAG, "onVideoStart");

            // Only this callback is posted to the main thread; the others call the listener
            // directly on the SDK's callback thread.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    earningServiceListener.onShowVideo();
                }
            });
        }

        @Override
        public void onVideoComplete(String s) {
            Logger.debug(TAG, "onVideoComplete");

            // The end of playback is what counts as a successful watch; onAdCloseWithIVReward only
            // logs and reports no reward.
            earningServiceListener.onWatchVideoSuccess();
        }

        @Override
        public void onAdCloseWithIVReward(String s, boolean b, String s1) {
            Logger.debug(TAG, "onAdCloseWithIVReward");

        }

        @Override
        public void onEndcardShow(String s) {
            Logger.debug(TAG, "onEndcardShow");

        }

        @Override
        public void onShowFail(String s) {
            Logger.debug(TAG, "onShowFail " + s);

            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);

        }
    };

    @Override
    public void showOfferWall(EarningCookie earningCookie, String s) {

    }

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        // Reads the integer stored under vid_priority_mobvista; the value is only kept here and
        // returned by getVideoAdPriority.
        videoAdPriority = firebaseConfigService.getIntegerValue(CONFIG_PRIORITY_TAG);
        Logger.debug(TAG, "setVideoAdPriority videoAdPriority: " + videoAdPriority);
    }

}
