/*
 * Handles push messaging. initialize keeps the application context, opens a report session and
 * saves the current FCM token in private preferences. A push counts as Flurry's by its data keys;
 * displayMessage posts it as an auto-cancelling notification whose tap and dismissal broadcast to
 * the SDK's receivers with the message as an extra. logEvent reports push events into the session
 * initialize opened.
 */
package com.flurry.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.flurry.android.marketing.messaging.notification.NotificationCancelledReceiver;
import com.flurry.android.marketing.messaging.notification.NotificationClickedReceiver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push messaging of the marketing SDK: the FCM token, showing a push as a notification whose
 * click and dismissal reach the SDK's receivers, and the events logged about pushes.
 */
public final class MessagingHelper {
    private static final String TAG = MessagingHelper.class.getSimpleName();
    static final String MESSAGE_KEY = "flurryMessage";
    static final String PREFS = "com.flurry.sdk.messaging";
    static final String TOKEN_KEY = "fcm_token";
    private static final String CHANNEL_ID = "flurry_marketing";
    /**
     * Shared by every push event; it only writes the event name to the debug log.
     */
    private static final ReportListener reportListener =
            request -> Logger.log(3, TAG, "Event logged: " + request.config.eventName);
    /**
     * context and session stay null until initialize runs; the static context holds only the
     * application context.
     */
    private static Context context;
    static ReportSession session;

    private MessagingHelper() {
    }

    /**
     * Starts a session for the push events and keeps the current token: Firebase's with auto
     * integration, else the one the app passes.
     */
    public static void initialize(Context ctx, boolean autoIntegration, String token) {
        context = ctx.getApplicationContext();
        // Each call starts a fresh session, so later events are not grouped with those logged
        // before.
        session = new ReportSession();
        String current = autoIntegration ? FirebaseInstanceId.getInstance().getToken() : token;
        // A null token from either source is not saved, leaving any earlier stored token in place.
        if (current != null) {
            handleNewToken(current);
        }
    }

    public static void handleNewToken(String token) {
        Logger.log(3, TAG, "New push token");
        // Before initialize there is no context, so the token is logged but not stored.
        if (context != null) {
            // apply writes in the background; a new token overwrites the previous one under the
            // same key.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(TOKEN_KEY, token).apply();
        }
    }

    public static boolean isFlurryPush(RemoteMessage remoteMessage) {
        return remoteMessage.getData().containsKey(RemoteMessageParser.KEY_ID);
    }

    public static FlurryMessage parseIntentMessage(Intent intent) {
        return intent.getParcelableExtra(MESSAGE_KEY);
    }

    public static void putMessageInIntent(Intent intent, FlurryMessage flurryMessage) {
        intent.putExtra(MESSAGE_KEY, flurryMessage);
    }

    public static void displayMessage(Context ctx, FlurryMessage message) {
        NotificationManager manager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating one whose id already exists does not add a second.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // An icon id of 0 means the app declares none, so the system default icon is used.
        int icon = ctx.getApplicationInfo().icon;
        Notification notification = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getBody())
                .setAutoCancel(true)
                .setContentIntent(receiverIntent(ctx, NotificationClickedReceiver.class,
                        NotificationClickedReceiver.NOTIFICATION_CLICKED_ACTION, message))
                .setDeleteIntent(receiverIntent(ctx, NotificationCancelledReceiver.class,
                        NotificationCancelledReceiver.NOTIFICATION_CANCELLED_ACTION, message))
                .build();
        // A later message with the same notification id replaces this notification instead of
        // adding one.
        manager.notify(message.getNotificationId(), notification);
    }

    private static PendingIntent receiverIntent(Context ctx, Class<?> receiver, String action,
            FlurryMessage message) {
        Intent intent = new Intent(ctx, receiver).setAction(action);
        putMessageInIntent(intent, message);
        // UPDATE_CURRENT puts the newest message extra into a matching existing pending intent;
        // IMMUTABLE is added from API 23. The request code is the notification id, so different
        // messages' intents stay apart unless their ids collide.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(ctx, message.getNotificationId(), intent, flags);
    }

    public static void logEvent(String eventName, Map<String, String> params) {
        EventReporter.reportEvent(new ReportConfig(eventName), params, context, session,
                reportListener, 1);
    }
}
