package com.mobvista.msdk.out;

import android.app.Activity;

import com.mobvista.msdk.base.controller.MVSDKContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for MobVista's rewarded-video handler of one unit (not served). The unit it is built
 * for becomes the SDK context's app id. Whether the ad server has a video, a run says
 * (setVideoAvailable); a load (or preload of the unit) then caches one, show plays the cached one,
 * and the run ends it (finishShownVideo: watched to the end or not, then closed).
 */
public class MVRewardVideoHandler {
    private static final Set<String> cached = new HashSet<>();
    private static boolean videoAvailable;
    private static MVRewardVideoHandler shown;

    private final String unitId;
    private RewardVideoListener listener;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.unitId = unitId;
        MVSDKContext.getInstance().setAppId(unitId);
    }

    /** Caches a video for the unit when the server has one. */
    public static synchronized void preload(String unitId) {
        if (videoAvailable) {
            cached.add(unitId);
        }
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        synchronized (MVRewardVideoHandler.class) {
            return cached.contains(unitId);
        }
    }

    public void load() {
        boolean loaded;
        synchronized (MVRewardVideoHandler.class) {
            loaded = videoAvailable;
            if (loaded) {
                cached.add(unitId);
            }
        }
        if (listener != null) {
            if (loaded) {
                listener.onVideoLoadSuccess(unitId);
            } else {
                listener.onVideoLoadFail("no fill for " + unitId);
            }
        }
    }

    public void show(String unitId, String rewardId) {
        boolean ready;
        synchronized (MVRewardVideoHandler.class) {
            ready = cached.remove(unitId) && shown == null;
            if (ready) {
                shown = this;
            }
        }
        if (listener != null) {
            if (ready) {
                listener.onVideoStart(unitId);
            } else {
                listener.onShowFail("no video ready for " + unitId);
            }
        }
    }

    /** For a run: whether the ad server has a video to load. */
    public static synchronized void setVideoAvailable(boolean available) {
        videoAvailable = available;
        if (!available) {
            cached.clear();
        }
    }

    /** For a run: the video on screen ends, watched to its end or not, and closes. */
    public static void finishShownVideo(boolean completed) {
        MVRewardVideoHandler handler;
        synchronized (MVRewardVideoHandler.class) {
            handler = shown;
            shown = null;
        }
        if (handler != null && handler.listener != null) {
            if (completed) {
                handler.listener.onVideoComplete(handler.unitId);
            }
            handler.listener.onAdCloseWithIVReward(handler.unitId, completed, "coins");
        }
    }
}
