/*
 * Declares what one earning source must offer: init with user and currency data, rewarded video
 * and offer wall requests carrying extra data, the activity lifecycle callbacks, and a video
 * priority loadable from remote config.
 */
package com.gartabex.ads;

import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.Destroyable;

import java.util.Date;

/**
 * One source of virtual currency (rewarded video, offer wall) and the activity events it follows.
 */
public interface EarningsWrapper extends Destroyable {

    void init(EarningCookie earningCookie, EarningServiceListener earningServiceListener, String currencyType,
              String userId, String currencyName, String appSecret, String appKey, Date birthday);

    void requestVideo(EarningCookie earningCookie, String extraData);

    void showOfferWall(EarningCookie earningCookie, String extraData);

    void onStart(Object context);

    void onResume(Object context);

    void onPause(Object context);

    void onStop(Object context);

    void onDestroy(Object context);

    /**
     * AdsService.requestVideo asks the source whose value here is highest.
     */
    int getVideoAdPriority();

    void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService);
}
