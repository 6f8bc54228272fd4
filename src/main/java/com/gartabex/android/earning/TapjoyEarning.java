/*
 * Connects to Tapjoy, then serves rewarded videos and the offer wall through one request path.
 * init must run first: it stores the listener that every callback reports to and starts the
 * connection, which sets the user id once it succeeds. Each request builds a fresh placement wired
 * to the two shared listeners. A ready placement is shown at once, and the earning listener hears
 * of readiness, showing and errors, and of a finished watch only from onVideoComplete. The
 * priority that ranks this source comes from remote config.
 */
package com.gartabex.android.earning;

import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.android.R;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.util.Logger;

import java.util.Date;
import java.util.Hashtable;

/**
 * Rewarded videos and the offer wall of Tapjoy. init connects with the app key and sets the user;
 * a request asks the placement for content and shows it as soon as it is ready. Success is
 * reported only when a video has been watched to its end.
 */
public class TapjoyEarning implements EarningsWrapper {

    private static final String TAG = TapjoyEarning.class.getSimpleName();
    /**
     * Remote-config key whose integer value becomes videoAdPriority.
     */
    private static final String CONFIG_PRIORITY_TAG = "vid_priority_tapjoy";

    /**
     * Set by init and read by both listeners. While it is null, requestContent drops the request,
     * so no placement is built that could call back into a null listener.
     */
    private EarningServiceListener earningServiceListener;
    /**
     * Stays 0 until loadVideoAdPriorityFromConfig runs.
     */
    private int videoAdPriority = 0;

    @Override
    public void init(EarningCookie earningCookie, EarningServiceListener earningServiceListener, String currencyType,
                     final String userId, String currencyName, String appSecret, String appKey, Date birthday) {
        this.earningServiceListener = earningServiceListener;
        // The cookie must be an EarningCookieImpl; any other EarningCookie makes this cast throw
        // ClassCastException.
        EarningCookieImpl cookie = (EarningCookieImpl) earningCookie;
        // A null appKey falls back to the tapjoy_sdk_key string resource; the connect flags are
        // passed as an empty table.
        Tapjoy.connect(cookie.getContext(), appKey != null ? appKey : cookie.getContext().getString(R.string.tapjoy_sdk_key), new Hashtable<String, Object>(), new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Logger.debug(TAG, "onConnectSuccess");
                // The user id is set only once the connection succeeds; after onConnectFailure it
                // stays unset.
                Tapjoy.setUserID(userId);
            }

            @Override
            public void onConnectFailure() {
                Logger.debug(TAG, "onConnectFailure");
            }
        });
    }

    @Override
    public void requestVideo(EarningCookie earningCookie, String placementName) {
        requestContent(earningCookie, placementName);
    }

    @Override
    public void showOfferWall(EarningCookie earningCookie, String placementName) {
        // The offer wall takes the same path as a video, so what appears depends only on the
        // placement name.
        requestContent(earningCookie, placementName);
    }

    private void requestContent(EarningCookie earningCookie, String placementName) {
        // Before init there is no listener, so the request is only logged and nothing is shown.
        if (earningServiceListener == null) {
            Logger.debug(TAG, "earningServiceListener is null");
            return;
        }
        // A new placement per request, bound to the activity's context and to the shared
        // placementListener.
        TJPlacement placement = new TJPlacement(((EarningCookieImpl) earningCookie).getContext(), placementName,
                placementListener);
        // Attached before requestContent so that this placement's watch callbacks reach
        // videoListener.
        placement.setVideoListener(videoListener);
        placement.requestContent();
    }

    private final TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement placement) {
            // A successful request without ready content means there is nothing to show, reported
            // as NO_VIDEO. When content is ready, onContentReady does the showing.
            if (!placement.isContentReady()) {
                earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.NO_VIDEO);
            }
        }

        @Override
        public void onRequestFailure(TJPlacement placement, TJError error) {
            Logger.debug(TAG, "onRequestFailure " + error.message);
            earningServiceListener.onShowVideoError(EarningServiceListener.EarningErrorCode.FAILED);
        }

        @Override
        public void onContentReady(TJPlacement placement) {
            earningServiceListener.onVideoReady();
            // Content is shown as soon as it is ready, with no further call from the caller.
            placement.showContent();
        }

        @Override
        public void onContentShow(TJPlacement placement) {
            earningServiceListener.onShowVideo();
        }

        @Override
        public void onContentDismiss(TJPlacement placement) {
            // Dismissal tells the listener nothing; the outcome of a watch comes only from
            // onVideoComplete or onVideoError.
            Logger.debug(TAG, "onContentDismiss");
        }
    };

    private final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        public void onVideoStart(TJPlacement placement) {
            Logger.debug(TAG, "onVideoStart");
        }

        @Override
        public void onVideoError(TJPlacement placement, String message) {
            // The SDK's message is dropped; every video error is reported as FAILED.
            earningServiceListener.onWatchVideoError(EarningServiceListener.EarningErrorCode.FAILED);
        }

        @Override
        public void onVideoComplete(TJPlacement placement) {
            earningServiceListener.onWatchVideoSuccess();
        }
    };

    /**
     * The lifecycle hooks and destroy have nothing to do, because this class keeps no placement
     * between requests.
     */
    @Override
    public void onStart(Object context) {
    }

    @Override
    public void onResume(Object context) {
    }

    @Override
    public void onPause(Object context) {
    }

    @Override
    public void onStop(Object context) {
    }

    @Override
    public void onDestroy(Object context) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        // Reads the integer under vid_priority_tapjoy; getVideoAdPriority returns it until the
        // next load.
        videoAdPriority = firebaseConfigService.getIntegerValue(CONFIG_PRIORITY_TAG);
    }
}
