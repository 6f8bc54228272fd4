package com.mobvista.msdk.out;

/**
 * Stand-in for MobVista's rewarded-video callbacks (not served); each gets the unit id.
 */
public interface RewardVideoListener {
    void onVideoLoadSuccess(String unitId);

    void onVideoLoadFail(String message);

    void onVideoAdClicked(String unitId);

    void onVideoStart(String unitId);

    void onVideoComplete(String unitId);

    void onAdCloseWithIVReward(String unitId, boolean rewarded, String rewardName);

    void onEndcardShow(String unitId);

    void onShowFail(String message);
}
