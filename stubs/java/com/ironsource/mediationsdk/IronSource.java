package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

/**
 * Stand-in for ironSource's mediation SDK entry point (not served), rewarded video only. What the
 * ad networks would decide, a run says: whether a video is available (setVideoAvailable) and how a
 * shown one ends (finishShownVideo: rewarded or not, then closed). Showing needs init with an app
 * key and an available video, else the show fails; gender, user id and the placement shown are
 * kept for a run to read.
 */
public class IronSource {
    private static RewardedVideoListener listener;
    private static LogListener logListener;
    private static String appKey;
    private static String userId;
    private static String gender;
    private static boolean available;
    private static String shownPlacement;

    public static synchronized void setGender(String value) {
        gender = value;
    }

    public static synchronized void setRewardedVideoListener(RewardedVideoListener value) {
        listener = value;
    }

    public static synchronized void setLogListener(LogListener value) {
        logListener = value;
    }

    public static synchronized void setUserId(String value) {
        userId = value;
    }

    public static synchronized void init(Activity activity, String key) {
        appKey = key;
        log("init appKey " + key + ", userId " + userId);
    }

    public static void onResume(Activity activity) {
        log("onResume");
    }

    public static void onPause(Activity activity) {
        log("onPause");
    }

    public static synchronized boolean isRewardedVideoAvailable() {
        return appKey != null && available;
    }

    public static void showRewardedVideo(String placementName) {
        RewardedVideoListener target;
        boolean show;
        synchronized (IronSource.class) {
            target = listener;
            show = isRewardedVideoAvailable() && shownPlacement == null;
            if (show) {
                shownPlacement = placementName;
                available = false;
            }
        }
        if (target == null) {
            return;
        }
        if (!show) {
            target.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        target.onRewardedVideoAdOpened();
        target.onRewardedVideoAdStarted();
        target.onRewardedVideoAvailabilityChanged(false);
    }

    /** For a run: a video becomes available (or not); the listener is told of a change. */
    public static void setVideoAvailable(boolean value) {
        RewardedVideoListener target;
        synchronized (IronSource.class) {
            boolean changed = available != value;
            available = value;
            target = changed && appKey != null ? listener : null;
        }
        if (target != null) {
            target.onRewardedVideoAvailabilityChanged(value);
        }
    }

    /** For a run: the video on screen ends, watched to its reward or not, and closes. */
    public static void finishShownVideo(boolean rewarded, String rewardName, int rewardAmount) {
        RewardedVideoListener target;
        String placement;
        synchronized (IronSource.class) {
            target = listener;
            placement = shownPlacement;
            shownPlacement = null;
        }
        if (placement == null || target == null) {
            return;
        }
        if (rewarded) {
            target.onRewardedVideoAdRewarded(new Placement(placement, rewardName, rewardAmount));
        }
        target.onRewardedVideoAdClosed();
    }

    /** For a run: the placement on screen (null when none). */
    public static synchronized String getShownPlacement() {
        return shownPlacement;
    }

    /** For a run: the gender set ("male", "female" or null). */
    public static synchronized String getGender() {
        return gender;
    }

    /** For a run: forgets the session: listeners, key, user, gender, availability. */
    public static synchronized void reset() {
        listener = null;
        logListener = null;
        appKey = null;
        userId = null;
        gender = null;
        available = false;
        shownPlacement = null;
    }

    private static void log(String message) {
        LogListener target;
        synchronized (IronSource.class) {
            target = logListener;
        }
        if (target != null) {
            target.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
        }
    }
}
