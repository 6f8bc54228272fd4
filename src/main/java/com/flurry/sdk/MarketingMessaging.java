/*
 * Static gateway for push messaging. initialize stores the listener from the options, sets a flag
 * and starts MessagingHelper. Each later call except getMessagingListener checks that flag first,
 * then hands off to MessagingHelper or RemoteMessageParser. Calls made before initialize log an
 * error and return null or false, or do nothing.
 */
package com.flurry.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;

public class MarketingMessaging {
    private static String TAG = MarketingMessaging.class.getCanonicalName();
    /**
     * Set to true by initialize and never cleared in this class; it gates each public call except
     * getMessagingListener.
     */
    private static boolean initialized = false;
    private static FlurryMessagingListener listener;

    private MarketingMessaging() {
    }

    public static FlurryMessagingListener getMessagingListener() {
        return listener;
    }

    public static FlurryMessage parseIntentMessage(Intent intent) {
        if (isInitialized()) {
            return MessagingHelper.parseIntentMessage(intent);
        }
        return null;
    }

    /**
     * With auto integration the token handed to MessagingHelper is null; otherwise the token comes
     * from the options. The flag, the listener and the helper setup are all written under the
     * class lock.
     */
    public static void initialize(Context context, FlurryMarketingOptions options) {
        synchronized (MarketingMessaging.class) {
            initialized = true;
            String str = null;
            if (!options.isAutoIntegration()) {
                str = options.getToken();
            }
            listener = options.getFlurryMessagingListener();
            MessagingHelper.initialize(context, options.isAutoIntegration(), str);
        }
    }

    public static void displayMessage(Context context, FlurryMessage flurryMessage) {
        if (isInitialized()) {
            MessagingHelper.displayMessage(context, flurryMessage);
        }
    }

    public static void putMessageInIntent(Intent intent, FlurryMessage flurryMessage) {
        if (isInitialized()) {
            MessagingHelper.putMessageInIntent(intent, flurryMessage);
        }
    }

    /**
     * Each of the three log methods sends a fixed event name along with the message's data. Once
     * initialized, a null message throws NullPointerException on getFlurryData.
     */
    public static void logPushReceived(FlurryMessage flurryMessage) {
        if (isInitialized()) {
            MessagingHelper.logEvent("Flurry.PushReceived", flurryMessage.getFlurryData());
        }
    }

    public static void handleNewToken(String str) {
        if (isInitialized()) {
            MessagingHelper.handleNewToken(str);
        }
    }

    /**
     * The && short-circuits, so before initialization MessagingHelper is never consulted and false
     * comes back after the error log.
     */
    public static boolean isFlurryPush(RemoteMessage remoteMessage) {
        return isInitialized() && MessagingHelper.isFlurryPush(remoteMessage);
    }

    public static FlurryMessage parseRemoteMessage(RemoteMessage remoteMessage) {
        if (isInitialized()) {
            return RemoteMessageParser.parse(remoteMessage);
        }
        return null;
    }

    public static void logPushOpened(FlurryMessage flurryMessage) {
        if (isInitialized()) {
            MessagingHelper.logEvent("Flurry.PushOpened", flurryMessage.getFlurryData());
        }
    }

    /**
     * The error is logged on every failed check, not only the first one.
     */
    private static boolean isInitialized() {
        if (initialized) {
            return true;
        }
        Log.e(TAG, "Flurry Marketing must be initialized to use messaging! Make sure you've initialized Flurry with the Marketing module in the app application class.");
        return false;
    }

    public static void logPushCanceled(FlurryMessage flurryMessage) {
        if (isInitialized()) {
            MessagingHelper.logEvent("Flurry.PushCanceled", flurryMessage.getFlurryData());
        }
    }
}
