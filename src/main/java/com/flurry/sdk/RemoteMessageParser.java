package com.flurry.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a Flurry push from FCM data: keys starting "fl." are Flurry's ("fl.id" the campaign's
 * message id, "fl.title", "fl.body", "fl.url" where a click leads); all of them are the message's
 * Flurry data.
 */
public final class RemoteMessageParser {
    static final String PREFIX = "fl.";
    static final String KEY_ID = "fl.id";

    private RemoteMessageParser() {
    }

    public static FlurryMessage parse(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Map<String, String> flurryData = new HashMap<>();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (entry.getKey().startsWith(PREFIX)) {
                flurryData.put(entry.getKey(), entry.getValue());
            }
        }
        String id = data.get(KEY_ID);
        return new FlurryMessage(id == null ? 0 : id.hashCode(), data.get("fl.title"),
                data.get("fl.body"), data.get("fl.url"), flurryData);
    }

    public static FlurryMessage parseRemoteMessage(RemoteMessage remoteMessage) {
        return parse(remoteMessage);
    }

    /**
     * Opens the message's URL, or else the app's launch activity; the message goes along.
     */
    public static Intent createClickIntent(Context context, FlurryMessage message) {
        Intent intent;
        if (message.getClickUrl() != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getClickUrl()));
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(context.getPackageName());
            }
        }
        MessagingHelper.putMessageInIntent(intent, message);
        return intent;
    }
}
