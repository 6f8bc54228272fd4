/*
 * Builds and posts status-bar notifications for messages, missed calls, voicemail, ongoing calls,
 * failed deliveries, earnings and app notices. A create method checks the settings and fills a
 * NotificationCompat builder with title, ticker, expanded style, lock-screen version and car data.
 * It then picks an avatar loader from the author's contact, persona or contact method. The loader
 * draws a letter avatar and may fetch a remote one through ImageLoaderService with a holder
 * listener. It ends in a showNotification variant that adds intents and actions, posts, plays
 * sound and may wake the screen. Static counters, per-conversation ticker tables and shared
 * extenders persist between calls until a clear method resets them.
 */
package com.gartabex.android.notification;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;

import com.gartabex.ads.NotificationEarningInterface;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.android.activity.ComposeActivity;
import com.gartabex.android.activity.ConversationActivity;
import com.gartabex.android.activity.DialerActivity;
import com.gartabex.android.activity.GroupConversationActivity;
import com.gartabex.android.activity.HomeActivity;
import com.gartabex.android.activity.InCallActivity;
import com.gartabex.android.activity.LandingPageActivity;
import com.gartabex.android.activity.LoginActivity;
import com.gartabex.android.activity.RegisterActivity;
import com.gartabex.android.services.BackgroundCallingService;
import com.gartabex.android.services.BackgroundMessagingService;
import com.gartabex.android.services.BackgroundNotificationService;
import com.gartabex.android.services.BackgroundQuickReplyService;
import com.gartabex.android.services.DirectReplyService;
import com.gartabex.android.services.FreshInstallPushNotificationIntentService;
import com.gartabex.android.services.LogoutPushNotificationService;
import com.gartabex.android.services.WearableService;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.PermissionsUtil;
import com.gartabex.android.util.TextUtil;
import com.gartabex.android.util.UIUtils;
import com.gartabex.android.view.CharacterDrawable;
import com.gartabex.data.CallLog;
import com.gartabex.data.Contact;
import com.gartabex.data.ContactMethod;
import com.gartabex.data.Conversation;
import com.gartabex.data.GameMessage;
import com.gartabex.data.Message;
import com.gartabex.data.MultiMediaMessage;
import com.gartabex.data.GartaBexCall;
import com.gartabex.data.NpConvoMessage;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.data.impl.ConversationImpl;
import com.gartabex.data.impl.VoiceMailCallLogImpl;
import com.gartabex.multimedia.ImageLoaderListener;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.notification.NotificationListener;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.CurrencyUtil;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.RegexUtils;
import com.gartabex.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Random;
import java.util.Set;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * This is a helper class that handles all types of notification.
 */
public class NotificationHandler implements NotificationHandlerWrapper, NotificationListener {

    /**
     * The full class name is the log tag for every Logger call here and also the tag of each wake
     * lock taken after posting a notification.
     */
    public static final String TAG = NotificationHandler.class.getName();

    /**
     * Sentinel for "nothing posted". unknownNotification, freshInstallNotification and
     * logoutNotification start at this value, and clearUnknownNotifications only cancels when the
     * stored id differs from it.
     */
    public static final int UNKNOWN_NOTIFICATION = -1;
    /**
     * Fixed ids passed to NotificationManagerCompat.notify. Posting again under the same id
     * replaces the earlier notification of that kind instead of adding a new one.
     */
    public static final int EARNINGS_NOTIFICATION = 8331;
    public static final int MISSED_CALL = 1338;
    public static final int VOICE_MAIL = 1340;
    public static final int FAILED_INCOMING_CALL_NOTIFICATION = 1339;
    /**
     * The ongoing call notification lives under this id; removeStaticCallNotification and
     * clearCallingNotification both cancel it.
     */
    public static final int IN_CALL_NOTIFICATION = 7331;
    /**
     * Text, image, audio, unknown-media and NpConvo messages all post under this one id. A new
     * message from any conversation therefore replaces the current entry, which lists all
     * conversations through its inbox style.
     */
    public static final int MESSAGE_NOTIFICATION = 9331;
    public static final int DELIVERY_FAILED_NOTIFICATION = 9001;

    /**
     * Tick interval in milliseconds, handed to CustomCountDown together with a 12-hour span once a
     * call is connected.
     */
    private static final int STATIC_CALL_NOTIFICATION_DELAY = 900;
    /**
     * Caps the inbox lines of simple and join notifications. The loop bumps its counter before
     * adding, so with 7 stored entries it adds entries 1 to 4, breaks when the counter reaches 5
     * and then appends "...". With exactly 5 entries the fifth is also replaced by "...", and with
     * 4 or fewer every entry is shown.
     */
    private static final int NOTIFICATIONS_TO_STACK = 5;
    /**
     * Milliseconds of vibration, used by both sound helpers.
     */
    private static final int VIBRATION_DURATION = 500;
    /**
     * Wake locks are acquired with this timeout, so each one releases itself after 5 seconds and
     * no release call is needed.
     */
    private static final int WAKE_LOCK_TIMEOUT = 5000;
    /**
     * Key of the shared RemoteInput used for wearable and car replies. The same string is also put
     * on the wearable intent as both extra name and value.
     */
    private static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    /**
     * Key of the RemoteInput behind the inline quick-reply action on Android N and later.
     * DirectReplyService receives it as an extra whose value equals the key.
     */
    private static final String KEY_TEXT_REPLY = "key_text_reply";
    private static int PIXELATED_BITMAP_SIZE = 12;

    /**
     * Static and wrapped as a synchronized list, so every instance shares it. It holds one ticker
     * or image subtitle per message or missed call. Each entry is replayed into the car unread
     * conversation with everything up to its first colon cut off. Only removeNotification,
     * clearTextNotification and clearAllNotifications empty it.
     */
    private static List<String> autoNotification = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Static counters of items posted since the last clear. They feed the setNumber badges and
     * choose between listing lines and a single count summary. numMessages is raised by the text,
     * image, audio, unknown-media and NpConvo paths alike.
     */
    public static int numMessages = 0;
    public static int numMissedCalls = 0;
    public static int numEarnings = 0;
    /**
     * Running sum of rewards since the last removeEarningNotification; createEarningNotification
     * shows this sum, not the single reward.
     */
    private static double totalEarningsEarned = 0.0;
    /**
     * Set once by getInstance and never reset here.
     */
    private static NotificationHandler instance;
    private static final String MESSAGE_GROUP = "com.gartabex.android.MESSAGE_GROUP";
    private static final String MISC_GROUP = "com.gartabex.android.MESSAGE_GROUP";

    /**
     * Extra names read by BackgroundNotificationService and BackgroundQuickReplyService. A value
     * changed here must also change where those services read it.
     */
    public static String NOTIFICATION_ID_INTENT_KEY = "NOTIFICATION_ID";
    public static String CONVERSATION_ID_INTENT_KEY = "CONVERSATION_ID";
    public static String PERSONA_INTENT_KEY = NotificationHandler.class.getSimpleName() + "persona";
    public static String CONVERSATION_TITLE_INTENT_KEY = NotificationHandler.class.getSimpleName() + "conversation_title";
    public static String CONVERSATION_MESSAGE_ID_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_id";
    public static String CONVERSATION_MESSAGE_TEXT_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_text";
    public static String CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY = NotificationHandler.class.getSimpleName() + "message_timestamp";

    /**
     * Actions that BackgroundNotificationService receives: the cancelled action comes from delete
     * intents made in buildDeleteIntent, and mark_as_read comes from the mark-as-read actions.
     */
    public static String NOTIFICATION_CANCELLED_INTENT_ACTION = "notification_cancelled";
    public static String NOTIFICATION_MARK_AS_READ_INTENT_ACTION = "mark_as_read";

    /**
     * Latest ticker per conversation id, one entry per conversation. Its size decides, in both
     * message-posting showNotification variants, whether a tap opens the conversation (one entry)
     * or the home screen (more). Hashtable accepts no null key or value, and each put here is
     * guarded by a null check on the conversation or its id.
     */
    Hashtable<String, String> notifMessage = new Hashtable<>();
    /**
     * Latest missed-call ticker per conversation id. Without a conversation the key is an id
     * generated from the caller's contact method. More than one entry turns off the per-caller
     * call-back and message actions.
     */
    Hashtable<String, String> notifMissedCalls = new Hashtable<>();
    Hashtable<String, Float> notifEarnings = new Hashtable<>();

    /**
     * Every callback is empty, so registerImageLoader only attaches a listener that ignores load
     * events. The work happens in the per-request listeners further down.
     */
    final ImageLoaderListener imageLoadingListener = new ImageLoaderListener() {
        @Override
        public void onLoadComplete(Bitmap imageBitmap) {

        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadProgress(int progress) {

        }

        @Override
        public void onLoadFailed() {

        }

        @Override
        public void onLoadCancelled() {

        }
    };

    private ArrayList<Observer> observers;
    /**
     * Null when the one-argument constructor was used; every create, show and clear method posts
     * or cancels through it.
     */
    private NotificationManagerCompat manager;
    private Context context;
    /**
     * Ids of the currently posted misc, fresh-install and logout notifications, kept so the clear
     * methods can cancel them. Each is UNKNOWN_NOTIFICATION until such a notification is posted.
     */
    private int unknownNotification;
    private int freshInstallNotification;
    private int logoutNotification;
    /**
     * Messages of earlier fresh-install, logout, simple and join notifications, listed as inbox
     * lines by createSimpleNotification and createJoinNotification. Only clearUnknownNotifications
     * replaces it with an empty list.
     */
    private List<MiscelanousNotifications> miscellanousNotificationsList;
    /**
     * Non-null from the moment a call notification is built until removeStaticCallNotification
     * runs. While it is set, playSoundAndVibrate only vibrates.
     */
    private Notification staticCallNotification;
    /**
     * Builder of the current call notification. It is rebuilt on each createStaticCallNotification
     * and handed to a newly started countdown.
     */
    private NotificationCompat.Builder staticCallNotificationBuilder;
    /**
     * Non-null once an earnings notification has been built; removeEarningNotification acts only
     * in that case.
     */
    private Notification earningnotification;
    /**
     * One extender of each kind serves every notification. Avatar bitmaps set on them carry over
     * into later notifications until a loader overwrites them. showNotification clears the
     * wearable actions before adding its own.
     */
    private NotificationCompat.WearableExtender wearableExtender;
    private NotificationCompat.CarExtender carExtender;
    /**
     * Built only by the three-argument constructor and reused for every wearable voice reply and
     * car reply action.
     */
    private RemoteInput remoteInput;
    /**
     * Replaced by a new builder in each path that adds a car unread conversation.
     */
    private NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder;
    private StorageWrapper storageWrapper;
    private ImageLoaderService imageLoaderService;
    /**
     * Changed only by changedToForeground and changedToBackground. With notifications disabled,
     * message paths still play a tone in the foreground. Delivery-failure notifications are
     * skipped in the foreground, and incoming calls may open the in-call screen instead of a
     * notification.
     */
    private boolean isForegrounded = false;
    private boolean zenModeEnabled;
    /**
     * Source of PendingIntent request codes. A different request code yields a separate
     * PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier action
     * aimed at the same target.
     */
    private Random random;
    /**
     * A single listener slot; adding a second listener replaces the first.
     */
    private NotificationEarningInterface notificationEarningInterface;
    /**
     * Maps conversation id to notification id; it is loaded from storage and saved back to it.
     */
    private HashMap<String, Integer> notificationsMapping;
    /**
     * Conversation that last got a mark-as-read action from the persona showNotification; empty
     * means none. clearPreviousConversation resets it.
     */
    private String previousConversationId = "";

    /**
     * Leaves manager, storageWrapper, imageLoaderService, notificationsMapping and remoteInput
     * null. Only code that avoids those fields works on an instance built here.
     */
    public NotificationHandler(Context context) {
        observers = new ArrayList<Observer>();
        this.context = context;
        unknownNotification = UNKNOWN_NOTIFICATION;
        freshInstallNotification = UNKNOWN_NOTIFICATION;
        logoutNotification = UNKNOWN_NOTIFICATION;
        miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        wearableExtender = new NotificationCompat.WearableExtender();
        carExtender = new NotificationCompat.CarExtender();
        random = new Random();
    }

    /**
     * The id mapping is read from storage before anything can use it. The RemoteInput label is
     * taken from resources once for all later reply actions.
     */
    public NotificationHandler(Context context, ImageLoaderService imageLoader, StorageWrapper storageWrapper) {
        observers = new ArrayList<Observer>();
        this.storageWrapper = storageWrapper;
        this.notificationsMapping = storageWrapper.getPushNotificationsMapping();
        this.context = context;
        unknownNotification = UNKNOWN_NOTIFICATION;
        freshInstallNotification = UNKNOWN_NOTIFICATION;
        logoutNotification = UNKNOWN_NOTIFICATION;
        this.imageLoaderService = imageLoader;
        this.manager = NotificationManagerCompat.from(context);
        miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        wearableExtender = new NotificationCompat.WearableExtender();
        carExtender = new NotificationCompat.CarExtender();
        remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                .setLabel(context.getString(R.string.notification_reply))
                .build();
        random = new Random();
    }

    /**
     * Get the singleton instance of the NotificationHelper.
     *
     * @param context a Context object;
     * @return the NotificationHelper singleton object.
     */
    public static NotificationHandler getInstance(Context context, ImageLoaderService imageLoader, StorageWrapper storageWrapper) {
        // Locking on the class object keeps two threads from each creating an instance. Only the
        // first call's context, loader and storage are used; the arguments of later calls are
        // ignored.
        synchronized (NotificationHandler.class) {
            if (instance == null) {
                instance = new NotificationHandler(context, imageLoader, storageWrapper);
            }
            return instance;
        }
    }

    /**
     * Looks up without creating. An unknown conversation yields -1, whereas getNotificationId
     * assigns and saves a new id.
     */
    private  int findNotificationId(String conversationId) {
        Integer notificationId = notificationsMapping.get(conversationId);
        if (notificationId == null) {
            Logger.debug(TAG, "NotificationHandler -> findNotificationId: " + -1);
            return -1;
        }
        Logger.debug(TAG, "NotificationHandler -> findNotificationId: " + notificationId);
        return notificationId;
    }

    /**
     * Returns one more than the highest stored id: an empty map gives 1, and {a=3, b=7} gives 8.
     * Ids are not reused while the map is kept. clearAllNotifications empties it, after which
     * numbering restarts at 1.
     */
    private int getNextNotificationId() {
        int highestId = 0;
        for (Map.Entry<String, Integer> mapEntry : notificationsMapping.entrySet()) {
            if (mapEntry.getValue() > highestId) {
                highestId = mapEntry.getValue();
            }
        }
        return highestId + 1;
    }

    // returns the stored notification id of a conversation, creating and persisting a new one if missing
    private int getNotificationId(String conversationId) {
        Integer notificationId = notificationsMapping.get(conversationId);
        if (notificationId == null) {
            // Example: with stored ids {a=1, b=2}, a first call for "c" gets 3 and saves {a=1,
            // b=2, c=3}. A second call for "c" returns 3 straight from the map.
            notificationId = getNextNotificationId();
            notificationsMapping.put(conversationId, notificationId);
            storageWrapper.savePushNotificationsMapping(notificationsMapping);
        }
        return notificationId;
    }

    /**
     * Returns the field itself, so a caller's changes show up here. They reach storage only when
     * this class saves the map.
     */
    @Override
    public HashMap<String, Integer> getNotificationsMapping() {
        return notificationsMapping;
    }

    /**
     * Each call adds the no-op listener to whichever loader is passed in, so a loader passed twice
     * gets it twice.
     */
    @Override
    public void registerImageLoader(ImageLoaderService imageLoader) {
        this.imageLoaderService = imageLoader;
        this.imageLoaderService.addListener(imageLoadingListener);
    }

    /**
     * Always false below API 17, since Settings.Global only exists from that level, and on one
     * device model matched by Build.DEVICE. Otherwise it reads the global "zen_mode" setting: only
     * 2 or 3 give true, and a missing setting gives false. playSoundAndVibrate uses GeneralUtil's
     * check rather than this method.
     */
    public boolean isZenModeEnabled() {
        Logger.debug(TAG, "Build device = " + Build.DEVICE);
        if (Build.DEVICE.equalsIgnoreCase("OnePlus3") || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        int currentZenMode = -1;
        try {
            currentZenMode = Settings.Global.getInt(context.getContentResolver(), "zen_mode");
            Logger.debug(TAG, "Zen Mode = " + String.valueOf(currentZenMode));
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return currentZenMode == 2 || currentZenMode == 3;
    }

    /**
     * The delayed variants do nothing; only the immediate foreground and background changes update
     * isForegrounded.
     */
    @Override
    public void changedToForegroundFromDelayed() {

    }

    @Override
    public void changedToForeground() {
        isForegrounded = true;
    }

    @Override
    public void changedToBackgroundWithDelay() {

    }

    @Override
    public void changedToBackground() {
        isForegrounded = false;
    }

    /**
     * Status 4 and above counts as received; lower statuses are only logged. Multimedia messages
     * are routed by MIME prefix, and one that is neither image nor audio posts nothing. Every
     * other message type goes to the text path.
     */
    @Override
    public void onShowNotification(Conversation conversation, Message message) {
        Logger.debug(TAG, "onShowNotification ->  messageStatus - " + message.getMessageStatus());
        if (message.getMessageStatus() >= 4) {
            if (message instanceof MultiMediaMessage) {
                if (((MultiMediaMessage) message).getMimeType().startsWith("image")) {
                    createImageMessageNotification(conversation, message);
                } else if (((MultiMediaMessage) message).getMimeType().startsWith("audio")) {
                    createAudioMessageNotification(conversation, message);
                }
            } else {
                createTextMessageNotification(conversation, message);
            }
        } else {
            Logger.debug(TAG, "onMessage messageStatus - does not pass as Received " + message.getMessageStatus());
        }
    }

    /**
     * Fills one builder, then requests the image; the avatar loaders called from the image
     * callback post it under MESSAGE_NOTIFICATION. onLoadFailed and onLoadCancelled are empty, so
     * a failed or cancelled image load posts nothing.
     */
    @Override
    public void createImageMessageNotification(Conversation conversation, Message message) {
        Logger.debug(TAG, "handleIncomingMessage() -> Let's show an image notification");

        // With notifications turned off nothing is posted; a foreground app still gets the tone
        // and vibration.
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        String subtitle = "";
        String notificationSubtitle;
        final String imageSubtitle;

        Contact contact = message.getAuthor().getContact();
        Persona persona = message.getAuthor().getPersona();
        ContactMethod author = message.getAuthor();
        String senderName = "";
        if (author != null && !TextUtils.isEmpty(author.getDisplayString())) {
            senderName = author.getDisplayString();
        }
        String username = null;
        boolean showAsIs = true;
        // A server push text has the form "name: rest". When the rest starts with "sent" or
        // "null", the shown text becomes the name plus a media label; otherwise the text is shown
        // as is. Example: "user1: sent you a file" gives username "user1" and showAsIs false.
        if (!TextUtils.isEmpty(message.getContent().getText()) && message.getContent().getText().contains(":")) {
            String pushMessageFromServer = message.getContent().getText().substring(message.getContent().getText().indexOf(":") + 1).trim();
            Logger.debug(TAG, "pushMessageFromServer " + pushMessageFromServer);
            if (pushMessageFromServer.startsWith("sent") || pushMessageFromServer.startsWith("null")) {
                Logger.debug(TAG, "pushMessageFromServer valid false");
                showAsIs = false;
                username = message.getContent().getText().substring(0, message.getContent().getText().indexOf(":")).trim();
            } else {
                Logger.debug(TAG, "pushMessageFromServer valid true");
                showAsIs = true;
            }
        }
        // Example: empty text gives only the media label. "user1: sent x" gives "user1 " followed
        // by the label from getMultiMediaMessageSubtitle, and "user1: look" stays "user1: look".
        if (TextUtils.isEmpty(message.getContent().getText())) {
            subtitle = getMultiMediaMessageSubtitle(message);
        } else {
            if (showAsIs) {
                subtitle = message.getContent().getText();
            } else {
                if (!TextUtils.isEmpty(username)) {
                    subtitle = username.concat(" ").concat(getMultiMediaMessageSubtitle(message));
                } else {
                    subtitle = message.getContent().getText();
                }
            }
        }
        notificationSubtitle = subtitle;
        // A final copy lets the image callback below read the subtitle.
        imageSubtitle = subtitle;
        Logger.debug(TAG, "imageSubtitle " + imageSubtitle);
        // Added before any null check on the conversation, so an image subtitle always lands in
        // the car unread list.
        autoNotification.add(imageSubtitle);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        // A conversation of neither type, or none at all, leaves the title unset.
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                builder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        builder.setContentText(notificationSubtitle);
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        // Heads-up mode needs Lollipop. It sets high priority, the message category and private
        // visibility, so the locked screen shows the public builder below instead of the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }
        // An empty pattern gives the notification itself no vibration. Vibration comes from
        // playSoundAndVibrate and, on some paths, from DEFAULT_VIBRATE added in showNotification.
        builder.setVibrate(new long[0]);
        // Static and shared with every other message path, so the badge counts all messages since
        // the last clear, not only this conversation's.
        numMessages++;
        builder.setNumber(numMessages);

        // Lock-screen version with the same title and count but generic text instead of the
        // message.
        final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                publicBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        String ticker = "";
        // Splits at the first colon. Html.fromHtml(...).toString() keeps only the text, so the
        // bold tags vanish: "user1: hi" in a one-to-one conversation becomes "user1 hi". Without a
        // colon the ticker is the title or sender, then " : ", then the subtitle.
        if (notificationSubtitle.contains(":")) {
            Logger.debug(TAG, "pushMessageFromServer contains");
            String messageTitle = notificationSubtitle.substring(0, notificationSubtitle.indexOf(":"));
            String messageContent = notificationSubtitle.substring(notificationSubtitle.indexOf(":") + 1);
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION)
                    ticker = Html.fromHtml("<b>" + messageTitle + "</b>" + messageContent).toString();
                else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION)
                    ticker = Html.fromHtml("<b>" + senderName + "</b>" + messageContent).toString();
            }
        } else {
            Logger.debug(TAG, "pushMessageFromServer not contains");
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<b>" + TextUtil.getConversationTitle(conversation,
                            context.getString(R.string.unknown_contact)) + "</b>" + " : " + notificationSubtitle).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<b>" + senderName + "</b>" + " : " + notificationSubtitle).toString();
                }
            }
        }
        builder.setTicker(ticker);
        // Intent for wearable replies; it carries the conversation id and the reply key.
        Intent wearableIntent = new Intent(context, WearableService.class);
        if (conversation != null) {
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversation.getId());
        }
        wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
        String conversationTitle = "";
        if (conversation != null) {
            // The second argument handed to getConversationTitle is the ticker up to and including
            // its first colon. A ticker without a colon gives an empty string there.
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                conversationTitle = TextUtil.getConversationTitle(conversation, ticker.substring(0, ticker.indexOf(":") + 1));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                conversationTitle = senderName;
            }
        }

        // Request code 0 with FLAG_UPDATE_CURRENT and an intent to the same service matches the
        // PendingIntent made by the other message paths, since extras are not part of intent
        // equality. Each call updates that one shared PendingIntent to the latest conversation id.
        PendingIntent mReplyPendingIntent =
                PendingIntent.getService(context,
                        0,
                        wearableIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        // A fresh builder per notification, filled with every entry collected in autoNotification,
        // not only this message.
        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationTitle);
        unreadConvBuilder.setReplyAction(mReplyPendingIntent, remoteInput)
                .setReadPendingIntent(mReplyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        // Each entry is cut after its first colon; with no colon indexOf gives -1 and the whole
        // entry is kept. Example: "user1: hi" becomes " hi".
        for (Object entry : autoNotification) {
            String entryText = entry.toString();
            entryText = entryText.substring(entryText.indexOf(":") + 1);
            Logger.debug(TAG, "createImageMessageNotification substringMessage " + entryText);
            unreadConvBuilder.addMessage(entryText);
        }
        carExtender.setColor(context.getResources().getColor(2131689756));
        builder.setAutoCancel(true);
        // Swiping the notification away sends the cancelled action for MESSAGE_NOTIFICATION to
        // BackgroundNotificationService.
        builder.setDeleteIntent(buildDeleteIntent(NotificationHandler.MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));
        //get message bitmap
        if (notifMessage != null && conversation != null) {
            // Reached only with a conversation; without one the image is never requested and
            // nothing is posted. Only the latest ticker per conversation is kept.
            if (notifMessage.containsKey(conversation.getId())) notifMessage.remove(conversation.getId());
            notifMessage.put(conversation.getId(), ticker);
            Set set = Collections.synchronizedSet(notifMessage.entrySet());
            Iterator iterator = set.iterator();
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // The first message since the last clear gets a big-picture style from the image.
            // Later ones keep the inbox list and use the image only as large icon.
            if (numMessages == 1) {
                imageLoaderService.getImageBitmapFromMessageForNotification(message,
                        new ImageLoaderListener() {
                            @Override
                            public void onLoadComplete(Bitmap imageBitmap) {
                                Logger.debug(TAG, "createImageMessageNotification(): imageURI : " + conversation.getId());
                                // A null bitmap or one over 1 MiB skips the picture and keeps only
                                // the summary text.
                                if (imageBitmap != null && getBitmapSize(imageBitmap)) {
                                    bigPictureStyle.bigPicture(imageBitmap);
                                    // The avatar loaders called next set their own large icon,
                                    // replacing this image.
                                    builder.setLargeIcon(imageBitmap);
                                    bigPictureStyle.setBigContentTitle(conversation.getTopic());
                                    builder.setStyle(bigPictureStyle);
                                    // numMessages is read when the image arrives, so messages
                                    // counted after the request can make this false.
                                    if (numMessages == 1) {
                                        bigPictureStyle.setSummaryText(imageSubtitle);
                                    }
                                    // Avatar source in order: the author's contact, then their
                                    // persona, then the bare contact method. Each 4-argument
                                    // loader ends by posting through showNotification.
                                    if (contact != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> contact != null");
                                        loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (persona != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> persona != null");
                                        loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (author != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
                                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else {
                                        Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                                    }
                                } else {
                                    bigPictureStyle.setSummaryText(imageSubtitle);

                                    if (contact != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> contact != null");
                                        loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (persona != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> persona != null");
                                        loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (author != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
                                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else {
                                        Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                                    }
                                }
                            }

                            @Override
                            public void onLoadStarted() {

                            }

                            @Override
                            public void onLoadFailed() {

                            }

                            @Override
                            public void onLoadCancelled() {

                            }

                            @Override
                            public void onLoadProgress(int progress) {

                            }
                        });
            } else {
                // Same avatar dispatch as above. Here the image, if small enough, only becomes the
                // large icon, and group conversations take the topic as title.
                imageLoaderService.getImageBitmapFromMessageForNotification(message,
                        new ImageLoaderListener() {
                            @Override
                            public void onLoadComplete(Bitmap imageBitmap) {
                                Logger.debug(TAG, "createImageMessageNotification(): imageURI : " + conversation.getId());
                                if (imageBitmap != null && getBitmapSize(imageBitmap)) {
                                    builder.setLargeIcon(imageBitmap);
                                    inboxStyle.setBigContentTitle(conversation.getTopic());
                                    if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                                        builder.setContentTitle(conversation.getTopic());
                                    }
                                    if (contact != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> contact != null");
                                        loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (persona != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> persona != null");
                                        loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (author != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
                                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else {
                                        Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                                    }
                                } else {
                                    inboxStyle.setBigContentTitle(conversation.getTopic());
                                    if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                                        builder.setContentTitle(conversation.getTopic());
                                    }

                                    if (contact != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> contact != null");
                                        loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (persona != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> persona != null");
                                        loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else if (author != null) {
                                        Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
                                        loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId());
                                    } else {
                                        Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                                    }
                                }
                            }

                            @Override
                            public void onLoadStarted() {

                            }

                            @Override
                            public void onLoadFailed() {

                            }

                            @Override
                            public void onLoadCancelled() {

                            }

                            @Override
                            public void onLoadProgress(int progress) {

                            }
                        });
            }

            // These lines run right after the image request is made, without waiting for its
            // callback.
            inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            // One to five messages list every conversation's latest ticker as an inbox line; from
            // six on a single count line is shown.
            if (numMessages > 0 && numMessages < 6) {
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();

                    if (mapEntry.getKey() != null) {
                        builder.setStyle(inboxStyle.addLine((CharSequence) mapEntry.getValue()));
                    }
                }
            } else {
                // Example: with numMessages at 7 this fills the info_new_messages string with 7.
                bigTextStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                builder.setStyle(bigTextStyle);
            }
        }
        builder.setPublicVersion(publicBuilder.build());
    }

    // used to measure downloaded bitmap size
    private boolean getBitmapSize(Object imageBitmap) {
        // getAllocationByteCount exists only from API 19, so older levels measure with
        // getByteCount. The limit is 1,048,576 bytes: a 500 x 500 ARGB_8888 bitmap (1,000,000
        // bytes) passes, and a 600 x 600 one (1,440,000 bytes) does not. True means small enough;
        // the argument must be a Bitmap for the cast.
        if (Build.VERSION.SDK_INT < 19) {
            if (((Bitmap) imageBitmap).getByteCount() > 1048576) {
                return false;
            }
        } else {
            if (((Bitmap) imageBitmap).getAllocationByteCount() > 1048576) {
                return false;
            }
        }
        return true;
    }

    /**
     * The builder is created only inside the load callback, so numMessages rises and the
     * notification posts only after the audio loads. A failed or cancelled load posts nothing.
     */
    @Override
    public void createAudioMessageNotification(Conversation conversation, Message message) {
        Logger.debug(TAG, "handleIncomingMessage() -> Let's show an audio notification");

        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        // The author's contact and persona are read up front so the callback can use them; the
        // author itself must be non-null here.
        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();
        imageLoaderService.getAudioFromMessage(
                (MultiMediaMessage) message,
                new ImageLoaderListener() {
                    @Override
                    public void onLoadComplete(Bitmap imageBitmap) {
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(R.drawable.ic_stat_notify);
                        builder.setContentText(context.getString(R.string.notification_audio_received));
                        if (conversation != null) {
                            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                                builder.setContentTitle(TextUtil.getConversationTitle(conversation,
                                        context.getString(R.string.unknown_contact)));
                            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                                builder.setContentTitle(context.getString(R.string.group_message));
                            }
                        }
                        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
                        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));
                        builder.setVibrate(new long[0]);
                        numMessages++;
                        builder.setNumber(numMessages);

                        // A contact or persona goes through the 6-argument loaders, which post
                        // through the persona showNotification with reply and mark-as-read
                        // actions. Without either, the notification is posted at once with no
                        // avatar.
                        if (contact != null) {
                            Logger.debug(TAG, "createAudioMessageNotification -> contact != null");
                            loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation != null ? conversation.getId() : null, conversation, message);
                        } else if (persona != null) {
                            Logger.debug(TAG, "createAudioMessageNotification -> persona != null");
                            loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation != null ? conversation.getId() : null, conversation, message);
                        } else {
                            // without Persona nor Contact
                            Logger.debug(TAG, "createAudioMessageNotification -> contact == null && persona == null");
                            showNotification(builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation != null ? conversation.getId() : null);
                        }
                    }

                    @Override
                    public void onLoadStarted() {

                    }

                    @Override
                    public void onLoadProgress(int progress) {

                    }

                    @Override
                    public void onLoadFailed() {

                    }

                    @Override
                    public void onLoadCancelled() {

                    }
                }
        );
    }

    /**
     * Unlike the media paths, a missing author is tolerated: contact, persona and author become
     * null, and the sender name stays empty.
     */
    @Override
    public void createTextMessageNotification(Conversation conversation, Message message) {
        Contact contact = message.getAuthor() != null ? message.getAuthor().getContact() : null;
        Persona persona = message.getAuthor() != null ? message.getAuthor().getPersona() : null;
        ContactMethod author = message.getAuthor() != null ? message.getAuthor() : null;
        String conversationId = conversation != null ? conversation.getId() : null;
        String senderName = "";

        if (author != null && !TextUtils.isEmpty(author.getDisplayString())) {
            senderName = author.getDisplayString();
        }
        Logger.debug(TAG, "createTextMessageNotification() -> Let's show a text notification " + isForegrounded);

        // Same rule as the image path: with notifications disabled nothing is posted, and only a
        // foreground app gets the sound.
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        // A message without content gets null content text here.
        builder.setContentText(message.getContent() == null ? null : message.getContent().getText());
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                builder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        builder.setVibrate(new long[0]);

        numMessages++;
        builder.setNumber(numMessages);

        final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                publicBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        // From the second message on, the public text switches from the single-message wording to
        // the plural one.
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }
        String text = message.getContent().getText();
        String ticker = "";
        // With a colon, "user1:hello" in a one-to-one conversation gives "Title: hello", where
        // Title comes from getConversationTitle with "user1:" as its second argument. Without a
        // colon it gives "Title : hello". Group conversations use the sender's display string as
        // the title.
        if (message.getContent().getText().contains(":")) {
            String conversationTitle = "";
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    conversationTitle = TextUtil.getConversationTitle(conversation, text.substring(0, text.indexOf(":") + 1));
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    conversationTitle = senderName;
                }
            }

            String messageContent = text.substring(text.indexOf(":") + 1);
            ticker = Html.fromHtml("<strong>" + conversationTitle + ": </strong>" + messageContent).toString();
        } else {
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<strong>" + TextUtil.getConversationTitle(conversation,
                            context.getString(R.string.unknown_contact)) + "</strong>" + " : " + text).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<strong>" + senderName + "</strong>" + " : " + text).toString();
                }
            }
        }

        builder.setTicker(ticker);

        // Only messages with a conversation id are recorded in notifMessage and in the car list.
        if (notifMessage != null && conversationId != null) {
            if (notifMessage.containsKey(conversationId)) notifMessage.remove(conversationId);
            notifMessage.put(conversationId, ticker);
            autoNotification.add(ticker);
            Set set = Collections.synchronizedSet(notifMessage.entrySet());
            Iterator iterator = set.iterator();
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            // The first message keeps the conversation title. From the second on, the builder, the
            // public version and the expanded title all show the multiple_new_messages count
            // instead.
            if (numMessages == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.new_message));

            } else {
                builder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }

            // One to five messages add each conversation's latest ticker as a line; six or more
            // get the count text and the big-text style.
            if (numMessages < 6 && numMessages > 0) {
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();

                    if (mapEntry.getKey() != null) {
                        inboxStyle.addLine((CharSequence) mapEntry.getValue());
                    }
                }
            } else {
                bigTextStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                builder.setStyle(bigTextStyle);
            }

            // With one conversation in the table, the style becomes big text showing the body
            // after the first colon, replacing any style set above. Two or more conversations use
            // the inbox style. Example: "user1:see you" shows "see you".
            if (notifMessage.size() == 1)

            {
                String bigTextMessage = text;
                if (message.getContent().getText().contains(":")) {
                    bigTextMessage = text.substring(text.indexOf(":") + 1);
                }
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        // The second argument is the text up to and including its first colon.
                        bigTextStyle.setBigContentTitle(TextUtil.getConversationTitle(conversation, text.substring(0, text.indexOf(":") + 1)));
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        bigTextStyle.setBigContentTitle(senderName);
                    }
                }

                bigTextStyle.bigText(bigTextMessage);
                bigTextStyle.setSummaryText(context.getResources().getString(R.string.app_name));
                builder.setStyle(bigTextStyle);

            } else

            {
                builder.setStyle(inboxStyle);
            }
        }

        // Same shared wearable PendingIntent as in the image path: request code 0 with
        // FLAG_UPDATE_CURRENT.
        Intent wearableIntent = new Intent(context, WearableService.class);
        if (conversationId != null) {
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
        String conversationTitle = "";
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                // The ticker built above starts with "Title: ", so the string handed over here is
                // that prefix including the colon.
                conversationTitle = TextUtil.getConversationTitle(conversation, ticker.substring(0, ticker.indexOf(":") + 1));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                conversationTitle = senderName;
            }
        }
        PendingIntent mReplyPendingIntent =
                PendingIntent.getService(context,
                        0,
                        wearableIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);


        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationTitle);
        unreadConvBuilder.setReplyAction(mReplyPendingIntent, remoteInput)
                .setReadPendingIntent(mReplyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());
        for (Object entry : autoNotification) {
            String entryText = entry.toString();
            entryText = entryText.substring(entryText.indexOf(":") + 1);
            unreadConvBuilder.addMessage(entryText);
        }
        carExtender.setColor(context.getResources().getColor(2131689756));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(buildDeleteIntent(NotificationHandler.MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        // One-to-one conversations use the author's avatar. Groups use the group avatar and pass
        // the contact or persona on only for the quick-reply extras. Every loader ends in the
        // persona showNotification; a null conversation, or one of neither type, posts nothing.
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_NON_MULTICONVERSATION");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_NON_MULTICONVERSATION");
                }
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    // A Contact is passed where a Persona is expected; the call compiling shows
                    // Contact is a Persona type.
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (author != null && conversationId != null) {
                    Logger.debug(TAG, "createTextMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG, "createTextMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }
        builder.setPublicVersion(publicBuilder.build());
    }

    /**
     * Casts to MultiMediaMessage without a check, so callers must pass one. GIFs are matched by
     * exact MIME type. Other media are matched by asset type, compared case-insensitively with the
     * two sticker asset names, and anything else gets the generic image label.
     */
    private String getMultiMediaMessageSubtitle(Message message) {
        if (((MultiMediaMessage) message).getMimeType().equals("image/gif")) {
            return context.getResources().getString(R.string.notification_gif_received);
        } else {
            if (((MultiMediaMessage) message).getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.StickersLol.toString())) {
                return context.getString(R.string.notification_sticker_received);
            } else if (((MultiMediaMessage) message).getAssetType().equalsIgnoreCase(ImageLoaderService.MultiMediaAssetType.Stickers.toString())) {
                return context.getString(R.string.notification_cutout_received);
            } else {
                return context.getResources().getString(R.string.notification_image_received);
            }
        }
    }

    /**
     * Draws a letter avatar first so the notification always has an icon, then tries the remote
     * avatar. The URL loaded is getAvatarUrl(contact); the list from UIUtils.getAvatarUrls only
     * needs a non-empty first entry. A completed or failed load posts through
     * NotificationTextContentHolder into the persona showNotification; a cancelled load posts
     * nothing.
     */
    public void loadContactAvatarForMessageNotification(Contact contact, final NotificationCompat.Builder builder,
                                                         final int notificationType, final String conversationId,
                                                         final Conversation conversation, final Message message) {
        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, false);
        // Square bitmap with side UIUtils.convertPxToDp(context, 64), shared by the builder, the
        // wearable background and the car large icon.
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);

        List<String> avatars = UIUtils.getAvatarUrls(contact);
        if (avatars.size() > 0 && !TextUtils.isEmpty(avatars.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationTextContentHolder(builder, notificationType,
                            conversationId, 0, contact, conversation, message));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            // No usable avatar URL, so the notification is posted now with the letter avatar.
            showNotification(contact, builder, notificationType, conversationId, conversation, message);
        }
    }

    /**
     * Draws a letter avatar from the display string and posts at once; there is no remote lookup.
     * When exactly one of contact and persona is set, it is passed on as the quick-reply persona;
     * with both or neither set, null is passed. A null builder does nothing.
     */
    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod, final NotificationCompat.Builder builder,
                                                               final int notificationType, final String conversationId,
                                                               Conversation conversation, Message message) {
        if (builder != null) {
            loadContactMethodAvatarForNotification(contactMethod, builder);
            if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
                showNotification(contactMethod.getPersona(), builder, notificationType, conversationId, conversation, message);
            } else if (contactMethod.getPersona() == null && contactMethod.getContact() != null) {
                showNotification(contactMethod.getContact(), builder, notificationType, conversationId, conversation, message);
            } else {
                showNotification(null, builder, notificationType, conversationId, conversation, message);
            }
        }
    }

    /**
     * Persona form of the contact loader. Both the raw avatar URL and the getAvatarUrl result must
     * be non-empty before the remote avatar is loaded.
     */
    public void loadPersonaAvatarForMessageNotification(Persona persona, final NotificationCompat.Builder builder,
                                                         final int notificationType, final String conversationId,
                                                         final Conversation conversation, final Message message) {
        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);
        if (!Util.isEmpty(persona.getAvatarUrl()) && !TextUtils.isEmpty(getAvatarUrl(persona))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationTextContentHolder(builder, notificationType,
                            conversationId, 0, persona, conversation, message));
        } else {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotification(persona, builder, notificationType, conversationId, conversation, message);
        }
    }

    /**
     * Hands whichever single one of contact and persona the contact method carries to the group
     * loader. With both or neither, it posts immediately with a null persona and without drawing a
     * group avatar.
     */
    public void loadAvatarForGroupMessageNotificationWithContactMethod(
            ContactMethod contactMethod, final NotificationCompat.Builder builder,
            final int notificationType, final String conversationId, final Conversation conversation, final Message message) {
        Logger.debug(TAG, "NotificationHelper -> loadAvatarForGroupMessageNotificationWithContactMethod()");
        if (contactMethod.getContact() == null && contactMethod.getPersona() != null) {
            loadAvatarForGroupMessageNotificationWithPersona(contactMethod.getPersona(), builder, notificationType, conversationId, conversation, message);
        } else if (contactMethod.getPersona() == null && contactMethod.getContact() != null) {
            loadAvatarForGroupMessageNotificationWithPersona(contactMethod.getContact(), builder, notificationType, conversationId, conversation, message);
        } else {
            showNotification(null, builder, notificationType, conversationId, conversation, message);
        }
    }

    /**
     * The group avatar is drawn first so something shows even if the remote one fails. The persona
     * only reaches the quick-reply intent; the avatar image comes from the conversation.
     */
    public void loadAvatarForGroupMessageNotificationWithPersona(
            Persona persona, final NotificationCompat.Builder builder,
            final int notificationType, final String conversationId, final Conversation conversation, final Message message) {
        Logger.debug(TAG, "NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()");

        setDefaultAvatarForGroupMessage(builder, conversationId, conversation);
        if (conversation != null && !TextUtils.isEmpty(conversation.getGroupConversationAvatarUrl())) {
            Logger.debug(TAG, "loadAvatarForGroupMessageNotificationWithPersona, conversation.getGroupConversationAvatarUrl(): " + conversation.getGroupConversationAvatarUrl());
            imageLoaderService.getAvatarBitmap(conversation.getGroupConversationAvatarUrl(),
                    new NotificationTextContentHolder(builder, notificationType,
                            conversationId, 0, persona, conversation, message));
        } else {
            Logger.debug("NotificationHelper -> loadAvatarForGroupMessageNotificationWithPersona()", "No avatars for this group");
            if (persona != null) {
                showNotification(persona, builder, notificationType, conversationId, conversation, message);
            } else {
                showNotification(null, builder, notificationType, conversationId, conversation, message);
            }

        }
    }

    /**
     * A tap opens the home screen with a refresh flag, using the notification id as request code.
     * The method then posts, plays tone and vibration, and may wake the screen.
     */
    public void showNotification(final NotificationCompat.Builder builder, final int notificationId) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(notificationId,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        final Notification notification = builder.build();
        manager.notify(notificationId, notification);
        playSoundAndVibrate();
        Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
        if (storageWrapper.enableWakeScreen()) {
            Logger.debug(TAG, "enableWakeScreen - wakelocking!");
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // SCREEN_BRIGHT with ACQUIRE_CAUSES_WAKEUP turns the screen on. Acquiring with a
                // timeout releases the lock after WAKE_LOCK_TIMEOUT ms.
                final PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            }
        }
    }

    /**
     * Posting step for voicemail and the 4-argument message loaders. With more than one
     * conversation in notifMessage, a tap opens the home screen with NAVIGATE set to 1 and no
     * actions are added. Otherwise it adds a wearable voice reply, a reply action that opens the
     * conversation, and mark-as-read for the very first message.
     */
    public void showNotification(final NotificationCompat.Builder builder, final int notificationId,
                                  final String conversationId) {
        Logger.debug(TAG, "showNotification()");
        PendingIntent notificationPendingIntent;
        // notifMessage decides this branch even when a voicemail is posted, since that table only
        // tracks messages.
        if (notifMessage.size() > 1) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("com.android.gartabex.NAVIGATE", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Fixed request code 2000 without FLAG_ONE_SHOT, so every multi-conversation post
            // reuses and updates this one PendingIntent.
            notificationPendingIntent = PendingIntent.getActivity(context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // The extender is shared; without clearing, voice reply actions from earlier
            // notifications would pile up on it.
            wearableExtender.clearActions();
            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
            // FLAG_ONE_SHOT lets this voice reply PendingIntent fire only once.
            PendingIntent mReplyPendingIntent = PendingIntent.getService(context, 0, wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            final NotificationCompat.Action voiceReplyToMessage =
                    new NotificationCompat.Action.Builder(R.drawable.key_icon,
                            context.getString(R.string.wear_voice_reply), mReplyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
            builder.extend(wearableExtender.addAction(voiceReplyToMessage));

            // When message vibration is on, the system default vibration is added to this
            // notification, on top of the vibration from playSoundAndVibrate.
            if (storageWrapper.enableVibrateOnNewMessage()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            Intent launchIntent = new Intent(context, ConversationActivity.class);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            launchIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
            Logger.debug(TAG, "Builder for conversation: " + conversationId);

            // add conversation list back onto the stack so that backstack behavior works
            // both forwards and backwards are handled
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(HomeActivity.class);
            taskStackBuilder.addNextIntent(launchIntent);
            // The notification id doubles as request code, and FLAG_ONE_SHOT lets the tap work
            // once.
            notificationPendingIntent = taskStackBuilder.getPendingIntent(
                    notificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            // The reply action reuses the tap PendingIntent, so it simply opens the conversation.
            builder.addAction(R.drawable.ic_notification_reply,
                    context.getString(R.string.notification_reply), notificationPendingIntent);

            // Only the very first message since the last clear gets mark-as-read. The random
            // request code keeps its extras from overwriting another mark-as-read intent.
            if (numMessages == 1) {
                Logger.debug(TAG, "numMessages: " + numMessages + ", lets show 'Mark as Read' ");
                Intent markAsReadIntent = new Intent(context, BackgroundNotificationService.class);
                markAsReadIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
                markAsReadIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
                markAsReadIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
                PendingIntent pendingIntent = PendingIntent.getService(context, random.nextInt(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                builder.addAction(R.drawable.found_an_answer_icon,
                        context.getString(R.string.mark_as_read_text), pendingIntent);
            }

            builder.setAutoCancel(true);
        }
        builder.setContentIntent(notificationPendingIntent);
        // This first call only serves the null check. The next line builds a second delete intent
        // with a new random request code, and that one is attached.
        PendingIntent cancelNotificationPendingIntent = buildDeleteIntent(notificationId);
        if (cancelNotificationPendingIntent != null) {
            Logger.debug(TAG, "showNotification() Setting notification Delete pending Intent: " +
                    cancelNotificationPendingIntent + ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }
        final Notification messageNotification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);
        // notify and the follow-up steps share the try, so if posting throws, no sound plays and
        // no wake lock is taken; the error is only logged.
        try {
            manager.notify(notificationId, messageNotification);
            playSoundAndVibrate();
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                    wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * Posting step for the 6-argument loaders. With more than one conversation recorded, it sets
     * only a home-screen tap. Otherwise it adds a wearable reply, a reply or quick-reply action
     * that depends on API level, entitlement and settings, mark-as-read for the tracked
     * conversation, and a tap that opens the one-to-one or group screen.
     */
    public void showNotification(final Persona persona, final NotificationCompat.Builder builder, final int notificationId,
                                  final String conversationId, final Conversation conversation, final Message message) {
        Logger.debug(TAG, "showNotification()");
        if (notifMessage.size() > 1) {
            Intent intent = new Intent(context, HomeActivity.class);
            intent.putExtra("com.android.gartabex.NAVIGATE", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 2000, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {

            wearableExtender.clearActions();
            Intent wearableIntent = new Intent(context, WearableService.class);
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
            wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
            PendingIntent mReplyPendingIntent = PendingIntent.getService(context, 0, wearableIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            final NotificationCompat.Action voiceReplyToMessage =
                    new NotificationCompat.Action.Builder(R.drawable.key_icon,
                            context.getString(R.string.wear_voice_reply), mReplyPendingIntent)
                            .addRemoteInput(remoteInput)
                            .build();
            builder.extend(wearableExtender.addAction(voiceReplyToMessage));

            if (storageWrapper.enableVibrateOnNewMessage()) {
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            String conversationTopic = "";
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    conversationTopic = TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact));
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    conversationTopic = conversation.getTopic();
                }
            }

            // Every reply action built below, except the inline one on Android N and later, fires
            // this intent.
            Intent quickReplyIntent = new Intent(context, BackgroundQuickReplyService.class);
            quickReplyIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            // Persona, title, text and timestamp travel with the intent to
            // BackgroundQuickReplyService; a message without content sends no text.
            quickReplyIntent.putExtra(PERSONA_INTENT_KEY, persona);
            quickReplyIntent.putExtra(CONVERSATION_TITLE_INTENT_KEY, conversationTopic);
            quickReplyIntent.putExtra(CONVERSATION_MESSAGE_TEXT_INTENT_KEY, message.getContent() == null ? null : message.getContent().getText());
            quickReplyIntent.putExtra(CONVERSATION_MESSAGE_TIMESTAMP_INTENT_KEY, message.getTimestamp());
            // The request code is the current time truncated to an int, so it changes between
            // posts and earlier quick-reply PendingIntents keep their extras. Two posts in the
            // same millisecond would share one.
            PendingIntent quickReplyPendingIntent = PendingIntent.getService(context,
                    (int) System.currentTimeMillis(),
                    quickReplyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            // The logged-in user is needed only for the entitlement checks below; without an API
            // object or a login it stays null.
            GartaBexAPI gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
            User loggedInUser = null;
            if (gartaBexAPI != null && gartaBexAPI.getUserService().isLoggedIn()) {
                loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();
            }
            // Before Android N only the label differs: "quick reply" for an entitled user with the
            // setting on, "reply" otherwise. Both fire the quick-reply service.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (loggedInUser != null && EntitlementUtil.hasQuickReply(loggedInUser)
                        && storageWrapper.enableQuickReply()) {
                    builder.addAction(R.drawable.ic_notification_reply,
                            context.getString(R.string.notification_quick_reply), quickReplyPendingIntent);
                } else {
                    builder.addAction(R.drawable.ic_notification_reply,
                            context.getString(R.string.notification_reply), quickReplyPendingIntent);
                }
            } else {
                // From Android N, an entitled user with the setting on gets an inline reply field
                // backed by DirectReplyService. Everyone else gets a reply action that fires the
                // quick-reply service.
                if (EntitlementUtil.hasQuickReply(loggedInUser)) {
                    if (storageWrapper.enableQuickReply()) {

                        // For the message id the priority drops back to default, replacing the
                        // HIGH priority set in heads-up mode.
                        if (notificationId == MESSAGE_NOTIFICATION) {
                            builder.setPriority(Notification.PRIORITY_DEFAULT);
                        }

                        Intent quickReplyDirectReplyIntent = new Intent(context, DirectReplyService.class);
                        quickReplyDirectReplyIntent.putExtra(DirectReplyService.CONVERSATION_ID, conversationId);
                        quickReplyDirectReplyIntent.putExtra(KEY_TEXT_REPLY, KEY_TEXT_REPLY);
                        // Request code 0 with these flags, so every inline reply resolves to one
                        // PendingIntent updated to the latest conversation id.
                        PendingIntent quickReplyDirectReplyPendingIntent = PendingIntent.getService(context, 0, quickReplyDirectReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                        NotificationCompat.Action action =
                                new NotificationCompat.Action.Builder(R.drawable.ic_notification_reply,
                                        context.getString(R.string.notification_quick_reply), quickReplyDirectReplyPendingIntent)
                                        .addRemoteInput(new RemoteInput.Builder(KEY_TEXT_REPLY)
                                                .setLabel(context.getString(R.string.notification_quick_reply)).build())
                                        .build();

                        builder.addAction(action);
                    } else {
                        builder.addAction(R.drawable.ic_notification_reply,
                                context.getString(R.string.notification_reply), quickReplyPendingIntent);
                    }
                } else {
                    builder.addAction(R.drawable.ic_notification_reply,
                            context.getString(R.string.notification_reply), quickReplyPendingIntent);
                }
            }

            // Mark-as-read is offered while notifications stay within one conversation. Example: a
            // message in A, with none tracked, shows it and records A, and another from A shows it
            // again. A message from B does not show it until clearPreviousConversation resets the
            // tracking.
            if (TextUtils.isEmpty(previousConversationId) || conversation.getId().equals(previousConversationId)) {
                previousConversationId = conversation.getId();
                Logger.debug(TAG, "numMessages: " + numMessages + ", lets show 'Mark as Read' ");
                Intent markAsReadIntent = new Intent(context, BackgroundNotificationService.class);
                markAsReadIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
                markAsReadIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
                markAsReadIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
                PendingIntent pendingIntent = PendingIntent.getService(context, (int) System.currentTimeMillis(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                builder.addAction(R.drawable.found_an_answer_icon,
                        context.getString(R.string.mark_as_read_text), pendingIntent);

            }

            builder.setAutoCancel(true);

            // add conversation list back onto the stack so that backstack behavior works
            // both forwards and backwards are handled
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(HomeActivity.class);

            // Defaults to the one-to-one screen. Only a known group conversation switches to the
            // group screen, and without a conversation no id extra is set.
            Intent launchIntent = new Intent(context, ConversationActivity.class);
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    launchIntent = new Intent(context, ConversationActivity.class);
                    launchIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    launchIntent = new Intent(context, GroupConversationActivity.class);
                    launchIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationId);
                }
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            Logger.debug(TAG, "Builder for conversation: " + conversationId);

            taskStackBuilder.addNextIntent(launchIntent);
            builder.setContentIntent(taskStackBuilder.getPendingIntent(
                    notificationId,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));

        }
        PendingIntent cancelNotificationPendingIntent = buildDeleteIntent(notificationId);
        if (cancelNotificationPendingIntent != null) {
            Logger.debug(TAG, "showNotification() Setting notification Delete pending Intent: " +
                    cancelNotificationPendingIntent + ", for notification id: " + notificationId);
            builder.setDeleteIntent(buildDeleteIntent(notificationId));
        }
        final Notification messageNotification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationId);
        // Only notify is guarded here, so the tone, vibration and wake lock below run even if
        // posting failed.
        try {
            manager.notify(notificationId, messageNotification);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
        playSoundAndVibrate();
        Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
        if (storageWrapper.enableWakeScreen()) {
            Logger.debug(TAG, "enableWakeScreen - wakelocking!");
            final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // Unlike the other posting methods, this one takes a FULL_WAKE_LOCK.
                final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            }
        }
    }

    /**
     * Restricted numbers are drawn with the restricted-caller label instead of their digits. It
     * only sets the letter avatar on the builder and both extenders; contact methods get no remote
     * avatar lookup.
     */
    private void loadContactMethodAvatarForNotification(
            ContactMethod contactMethod, final NotificationCompat.Builder builder) {

        Logger.debug(TAG, "AvatarForNotification -> contactMethod : " + contactMethod.getDisplayString());
        String title = contactMethod.getDisplayString();
        if (RegexUtils.isRestrictedPhoneNumber(title)) {
            title = context.getString(R.string.restricted_caller);
        }
        String drawableText = title;
        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(drawableText, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);
        Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for ContactMethods");
    }

    /**
     * The letter avatar uses the call's display string, not the persona. A remote avatar posts
     * through NotificationInAppCallHolder when it loads or fails; otherwise the call notification
     * posts at once. A null builder skips the icon and is then only logged by
     * showNotificationForStaticCalling.
     */
    private void loadPersonaAvatarForStaticNotification(Persona persona, final NotificationCompat.Builder builder, final GartaBexCall call) {

        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);

        String displayName = call.getDisplayString();
        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(displayName, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        if (builder != null) {
            builder.setLargeIcon(bitmap);
        }

        if (!Util.isEmpty(persona.getAvatarUrl()) && !TextUtils.isEmpty(getAvatarUrl(persona))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationInAppCallHolder(builder, call));
        } else {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotificationForStaticCalling(builder, call);
        }
    }

    /**
     * Does nothing when the builder is null. Otherwise it follows the persona version's steps,
     * with the remote URL gated as in the contact message loader.
     */
    private void loadContactAvatarForStaticNotification(Contact contact, final NotificationCompat.Builder builder, final GartaBexCall call) {

        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);
        Logger.debug(TAG, "AvatarForNotification -> notificationBuilder : " + (builder == null));

        if (builder != null) {
            CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(call.getDisplayString(), context, false);
            Bitmap bitmap =
                    Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                            UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            characterDrawable.draw(canvas);
            if (bitmap != null && builder != null) {
                builder.setLargeIcon(bitmap);
            }

            List<String> avatars = UIUtils.getAvatarUrls(contact);
            if (avatars.size() > 0 && !TextUtils.isEmpty(avatars.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
                imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                        new NotificationInAppCallHolder(builder, call));
            } else {
                Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
                showNotificationForStaticCalling(builder, call);
            }
        }
    }

    /**
     * Letter avatar from the contact method, then an immediate post.
     */
    private void loadContactMethodAvatarForStaticNotification(ContactMethod contactMethod, final NotificationCompat.Builder builder, final GartaBexCall call) {
        if (builder != null) {
            loadContactMethodAvatarForNotification(contactMethod, builder);
            showNotificationForStaticCalling(builder, call);
        }
    }

    /**
     * Resolves the URL a persona's avatar loads from. For a Contact, the persona of its JID
     * contact method wins when it has a URL; otherwise local avatar URIs are tried from last to
     * first. Any other persona returns its own URL, and null gives null.
     */
    public static String getAvatarUrl(Persona persona) {
        if (persona != null) {
            if (persona instanceof Contact) {
                Persona jidPersona = null;
                if (((Contact) persona).getJidContactMethod() != null) {
                    jidPersona = ((Contact) persona).getJidContactMethod().getPersona();
                }
                if (jidPersona != null && !TextUtils.isEmpty(jidPersona.getAvatarUrl())) {
                    return jidPersona.getAvatarUrl();
                } else if (((Contact) persona).getLocalAvatars() != null) {
                    String avatarUrl = null;
                    for (int i = ((Contact) persona).getLocalAvatars().length - 1; i >= 0; i--) {
                        avatarUrl = null;
                        Uri localAvatarUri = Uri.parse(((Contact) persona).getLocalAvatars()[i]);
                        try {
                            avatarUrl = Uri.withAppendedPath(localAvatarUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString();
                        } catch (NullPointerException ex) {
                            Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                        }
                        if (TextUtils.isEmpty(avatarUrl)) {
                            try {
                                avatarUrl = Uri.withAppendedPath(localAvatarUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO).toString();
                            } catch (NullPointerException ex) {
                                Logger.debug(TAG, "ContactsContract.Contacts.Photo.CONTENT_DIRECTORY -> contactId:" + persona.getId());
                            }
                        }
                        if (!TextUtils.isEmpty(avatarUrl)) {
                            return avatarUrl;
                        }
                    }
                    // No local avatar produced a path.
                    return null;
                } else {
                    return null;
                }
            } else {
                return persona.getAvatarUrl();
            }
        }
        return null;
    }

    /**
     * Posted without checking the notification setting, under FAILED_INCOMING_CALL_NOTIFICATION,
     * with a tap to the home screen using NAVIGATE 2. The id is stored in unknownNotification, so
     * clearUnknownNotifications cancels it, and an earlier simple notification's id is no longer
     * tracked there.
     */
    @Override
    public void createLowConnectivityCallNotification(String contactName) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        String notificationContent = String.format(context.getResources().getString(R.string.low_internet_connection_call),
                contactName);
        builder.setContentText(notificationContent);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setTicker(notificationContent);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
        bigTextStyle.bigText(notificationContent);
        builder.setStyle(bigTextStyle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.gartabex.NAVIGATE", 2);

        stackBuilder.addNextIntent(intent);
        // The sound plays before the notification is posted.
        playSoundAndVibrate();
        unknownNotification = FAILED_INCOMING_CALL_NOTIFICATION;
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(
                unknownNotification,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(notificationPendingIntent);
        final Notification notification = builder.build();
        manager.notify(unknownNotification, notification);
    }

    /**
     * Adds its text to the misc list, so later simple and join notifications show it as an inbox
     * line. A tap opens the landing page, and the login and sign-up actions open their screens
     * with a from-push flag. It posts under 1336, kept for clearFreshInstallNotification.
     */
    @Override
    public void createFreshInstallNotification() {
        String notificationText = context.getResources().getString(R.string.fresh_install_notification_body);
        // The list entry falls back to receive_notification when the body string is empty, while
        // the content text below uses the body as is.
        miscellanousNotificationsList.add(new MiscelanousNotifications(
                (TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText,
                "", null));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentText(notificationText);
        builder.setContentTitle(context.getResources().getString(R.string.title_fresh_install_notification));
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }


        builder.setTicker(notificationText);

        TaskStackBuilder backActivityNotificationPendingIntent = TaskStackBuilder.create(context);
        Intent backActivityNotificationIntent = new Intent(context, LandingPageActivity.class);
        backActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        backActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        backActivityNotificationPendingIntent.addNextIntent(backActivityNotificationIntent);

        // sign up
        TaskStackBuilder registerActivityNotificationPendingIntent = TaskStackBuilder.create(context);
        Intent registerActivityNotificationIntent = new Intent(context, RegisterActivity.class);
        registerActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        registerActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        registerActivityNotificationIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
        registerActivityNotificationPendingIntent.addNextIntent(registerActivityNotificationIntent);

        // login
        TaskStackBuilder loginActivityNotificationPendingIntent = TaskStackBuilder.create(context);
        Intent loginActivityNotificationIntent = new Intent(context, LoginActivity.class);
        loginActivityNotificationIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
        loginActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginActivityNotificationPendingIntent.addNextIntent(loginActivityNotificationIntent);

        playSoundAndVibrate();
        freshInstallNotification = 1336;
        // All three PendingIntents use request code 1336 but target different activities, so they
        // stay separate.
        PendingIntent notificationPendingIntent = backActivityNotificationPendingIntent.getPendingIntent(
                freshInstallNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(notificationPendingIntent);

        PendingIntent loginNotificationPendingIntent = loginActivityNotificationPendingIntent.getPendingIntent(
                freshInstallNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(new NotificationCompat.Action(R.drawable.session_icon_small, context.getString(R.string.login), loginNotificationPendingIntent));

        PendingIntent registerNotificationPendingIntent = registerActivityNotificationPendingIntent.getPendingIntent(
                freshInstallNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(new NotificationCompat.Action(R.drawable.fast_forward_icon, context.getString(R.string.sing_up), registerNotificationPendingIntent));

        Intent intent = new Intent(context, FreshInstallPushNotificationIntentService.class);
        intent.setAction("DELETE");
        // Flags 0; dismissing the notification starts FreshInstallPushNotificationIntentService
        // with action DELETE.
        builder.setDeleteIntent(PendingIntent.getService(context, freshInstallNotification, intent, 0));

        final Notification notification = builder.build();
        manager.notify(freshInstallNotification, notification);
    }


    /**
     * Cancels the stored id, which is -1 before any fresh-install notification was posted.
     */
    @Override
    public void clearFreshInstallNotification() {
        manager.cancel(freshInstallNotification);
    }

    /**
     * Posts under the VOICE_MAIL id value, so clearVoiceMailNotification cancels it as well.
     * Dismissing or tapping starts LogoutPushNotificationService with action DELETE or
     * CONTENT_INTENT; the two intents differ in action, so they stay separate despite sharing a
     * request code. A login action opens the login screen.
     */
    @Override
    public void createLogoutNotification() {
        String notificationText = context.getResources().getString(R.string.logout_notification_body);
        miscellanousNotificationsList.add(new MiscelanousNotifications(
                (TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText,
                "", null));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentText(notificationText);
        builder.setContentTitle(context.getResources().getString(R.string.title_logout_notification));
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }


        builder.setTicker(notificationText);

        playSoundAndVibrate();
        logoutNotification = VOICE_MAIL;

        // Delete Intent
        Intent intent = new Intent(context, LogoutPushNotificationService.class);
        intent.setAction("DELETE");
        builder.setDeleteIntent(PendingIntent.getService(context, logoutNotification, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));

        //Content Intent
        Intent intentContent = new Intent(context, LogoutPushNotificationService.class);
        intentContent.setAction("CONTENT_INTENT");
        builder.setContentIntent(PendingIntent.getService(context, logoutNotification, intentContent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));

        TaskStackBuilder loginActivityNotificationPendingIntent = TaskStackBuilder.create(context);
        Intent loginActivityNotificationIntent = new Intent(context, LoginActivity.class);
        loginActivityNotificationIntent.putExtra("com.gogii.gartabex.IS_FROM_PUSH", true);
        loginActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        loginActivityNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginActivityNotificationPendingIntent.addNextIntent(loginActivityNotificationIntent);

        PendingIntent loginNotificationPendingIntent = loginActivityNotificationPendingIntent.getPendingIntent(
                        logoutNotification, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.addAction(new NotificationCompat.Action(R.drawable.session_icon_small, context.getString(R.string.login), loginNotificationPendingIntent));

        final Notification notification = builder.build();
        manager.notify(logoutNotification, notification);
    }


    @Override
    public void clearLogoutNotification() {
        manager.cancel(logoutNotification);
    }


    /**
     * Each call stacks another entry in the misc list and re-posts under 1337, listing the stored
     * entries as inbox lines. Empty text falls back to receive_notification in the list, the
     * content and the ticker.
     */
    @Override
    public void createSimpleNotification(String notificationText) {
        miscellanousNotificationsList.add(new MiscelanousNotifications(
                (TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText,
                "", null));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentText((TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        builder.setTicker((TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText);

        // Passing the builder binds the style to it; setStyle below does the same explicitly.
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
        inboxStyle.setBigContentTitle(context.getResources().getString(R.string.filter_gartabex));
        inboxStyle.setSummaryText(context.getResources().getString(R.string.receive_notifications));
        int notificationsToAdd = 0;
        // The list keeps insertion order, so the oldest entries are shown and newer ones hide
        // behind "..."; NOTIFICATIONS_TO_STACK gives the counts.
        for (MiscelanousNotifications miscellanousNotifications : miscellanousNotificationsList) {
            notificationsToAdd++;
            if (notificationsToAdd == NOTIFICATIONS_TO_STACK) {
                break;
            }
            inboxStyle.addLine(miscellanousNotifications.getMessage());
        }

        if (notificationsToAdd == NOTIFICATIONS_TO_STACK) {
            inboxStyle.addLine("...");
        }

        builder.setStyle(inboxStyle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);
        stackBuilder.addNextIntent(intent);
        playSoundAndVibrate();
        // Stored so clearUnknownNotifications can cancel it. Join notifications post under the
        // same id and replace this one.
        unknownNotification = 1337;
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(
                unknownNotification,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(notificationPendingIntent);

        // As in showNotification, this instance only serves the null check; a second one is
        // attached.
        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        if (deleteIntent != null) {
            Logger.debug(TAG, "createSimpleNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }

        final Notification notification = builder.build();
        manager.notify(unknownNotification, notification);
    }

    /**
     * Same stacking as createSimpleNotification but with the social category. A mark-as-read
     * action is added when this is the only stacked entry and a conversation id is given. The
     * conversation id is also kept in the list entry.
     */
    @Override
    public void createJoinNotification(String notificationText, final String conversationId) {
        miscellanousNotificationsList.add(new MiscelanousNotifications(
                (TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText,
                conversationId, null));
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentText((TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        builder.setTicker((TextUtils.isEmpty(notificationText)) ? context.getResources().getString(R.string.receive_notification) : notificationText);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
        inboxStyle.setBigContentTitle(context.getResources().getString(R.string.filter_gartabex));
        inboxStyle.setSummaryText(context.getResources().getString(R.string.receive_notifications));
        int notificationsToAdd = 0;
        for (MiscelanousNotifications miscellanousNotifications : miscellanousNotificationsList) {
            notificationsToAdd++;
            if (notificationsToAdd == NOTIFICATIONS_TO_STACK) {
                break;
            }
            inboxStyle.addLine(miscellanousNotifications.getMessage());
        }

        if (notificationsToAdd == NOTIFICATIONS_TO_STACK) {
            inboxStyle.addLine("...");
        }

        builder.setStyle(inboxStyle);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.gartabex.INTENT_REFRESH_MESSAGES", true);

        stackBuilder.addNextIntent(intent);
        playSoundAndVibrate();
        unknownNotification = 1337;

        //Mark As Read
        if (notificationsToAdd == 1 && conversationId != null && !TextUtils.isEmpty(conversationId)) {
            // notificationsToAdd is 1 only when the list holds exactly the entry just added, so
            // mark-as-read never appears on a stack of several notices.
            Intent markAsReadIntent = new Intent(context, BackgroundNotificationService.class);
            markAsReadIntent.setAction(NOTIFICATION_MARK_AS_READ_INTENT_ACTION);
            markAsReadIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, unknownNotification);
            markAsReadIntent.putExtra(CONVERSATION_ID_INTENT_KEY, conversationId);
            PendingIntent pendingIntent = PendingIntent.getService(context, random.nextInt(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

            builder.addAction(R.drawable.found_an_answer_icon,
                    context.getString(R.string.mark_as_read_text), pendingIntent);
        }
        PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(
                unknownNotification,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        builder.setContentIntent(notificationPendingIntent);
        PendingIntent deleteIntent = buildDeleteIntent(unknownNotification);
        if (deleteIntent != null) {
            Logger.debug(TAG, "createJoinNotification() Setting notification Delete pending Intent: " +
                    deleteIntent + ", for notification id: " + unknownNotification);
            builder.setDeleteIntent(buildDeleteIntent(unknownNotification));
        }
        final Notification notification = builder.build();
        manager.notify(unknownNotification, notification);
    }

    /**
     * Every call makes a new PendingIntent with a random request code, so each notification's id
     * extra survives. Without a context it returns null, and callers then leave the delete intent
     * unset.
     */
    private PendingIntent buildDeleteIntent(int notificationId) {
        if (context != null) {
            Intent cancelNotificationIntent = new Intent(context, BackgroundNotificationService.class);
            cancelNotificationIntent.setAction(NOTIFICATION_CANCELLED_INTENT_ACTION);
            cancelNotificationIntent.putExtra(NOTIFICATION_ID_INTENT_KEY, notificationId);
            PendingIntent cancelNotificationPendingIntent = PendingIntent.getService(context, random.nextInt(), cancelNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
            return cancelNotificationPendingIntent;
        }

        return null;
    }

    /**
     * A group with members shows its member count, for example "3" for three contact methods.
     * Otherwise it shows the topic's first character, or '?' when the topic is empty or the
     * conversation is null. The color comes from UIUtils.getRandomColor with the conversation id.
     */
    private void setDefaultAvatarForGroupMessage(NotificationCompat.Builder builder, String conversationId, Conversation conversation) {

        Logger.debug(TAG, "NotificationHelper -> setDefaultAvatarForGroupMessage()");

        CharacterDrawable characterDrawable;
        if (conversation != null && conversation.getContactMethods() != null
                && conversation.getContactMethods().size() > 0) {
            characterDrawable =
                    new CharacterDrawable(context,
                            String.valueOf(conversation.getContactMethods().size()),
                            UIUtils.getRandomColor(context, conversationId), true);
        } else {
            char firstCharacterInConversationTopic =
                    conversation != null && !TextUtils.isEmpty(conversation.getTopic())
                            ? conversation.getTopic().charAt(0) : '?';

            characterDrawable =
                    new CharacterDrawable(context,
                            String.valueOf(firstCharacterInConversationTopic),
                            UIUtils.getRandomColor(context, conversationId), true);
        }


        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);
    }

    /**
     * The 4-argument loaders post through showNotification(builder, id, conversationId), which
     * adds no quick-reply or persona extras; voicemail and the image path use them.
     */
    public void loadContactMethodAvatarForMessageNotification(ContactMethod contactMethod, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {
        if (builder != null) {
            loadContactMethodAvatarForNotification(contactMethod, builder);
            showNotification(builder, notificationType, conversationId);
        }
    }

    /**
     * A remote avatar load posts through NotificationContentHolder with type 0, meaning the
     * message showNotification.
     */
    public void loadPersonaAvatarForMessageNotification(Persona persona, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {

        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);

        if (!Util.isEmpty(persona.getAvatarUrl()) && !TextUtils.isEmpty(getAvatarUrl(persona))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationContentHolder(builder, notificationType, conversationId, 0));
        } else {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationType, conversationId);
        }
    }

    public void loadContactAvatarForMessageNotification(Contact contact, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {

        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);
        wearableExtender.setBackground(bitmap);
        carExtender.setLargeIcon(bitmap);

        List<String> avatars = UIUtils.getAvatarUrls(contact);
        if (avatars.size() > 0 && !TextUtils.isEmpty(avatars.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationContentHolder(builder, notificationType, conversationId, 0));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotification(builder, notificationType, conversationId);
        }
    }

    /**
     * The calling loaders post through showNotificationForCalling (type 1 in
     * NotificationContentHolder) and leave the wearable and car extenders untouched.
     */
    public void loadContactMethodAvatarForCallingNotification(ContactMethod contactMethod, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {
        if (builder != null) {
            loadContactMethodAvatarForNotification(contactMethod, builder);
            showNotificationForCalling(builder, notificationType, conversationId);
        }
    }

    public void loadPersonaAvatarForCallingNotification(Persona persona, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {

        Logger.debug(TAG, "AvatarForNotification -> persona : " + persona);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(persona, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        if (!Util.isEmpty(persona.getAvatarUrl()) && !TextUtils.isEmpty(getAvatarUrl(persona))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(persona),
                    new NotificationContentHolder(builder, notificationType, conversationId, 1));
        } else {
            Logger.debug("NotificationHelper -> loadPersonaAvatarForNotification()", "No avatars for this user");
            showNotificationForCalling(builder, notificationType, conversationId);
        }
    }

    public void loadContactAvatarForCallingNotification(Contact contact, final NotificationCompat.Builder builder, final int notificationType, final String conversationId) {

        Logger.debug(TAG, "AvatarForNotification -> contact : " + contact);

        CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(contact, context, false);
        Bitmap bitmap =
                Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                        UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        characterDrawable.draw(canvas);
        builder.setLargeIcon(bitmap);


        List<String> avatars = UIUtils.getAvatarUrls(contact);
        if (avatars.size() > 0 && !TextUtils.isEmpty(avatars.get(0)) && !TextUtils.isEmpty(getAvatarUrl(contact))) {
            imageLoaderService.getAvatarBitmap(getAvatarUrl(contact),
                    new NotificationContentHolder(builder, notificationType, conversationId, 1));
        } else {
            Logger.debug("NotificationHelper -> loadContactAvatarForNotification()", "No avatars for this user");
            showNotificationForCalling(builder, notificationType, conversationId);
        }
    }

    /**
     * Builds its notification only after the voicemail has loaded; a failed or cancelled load
     * posts nothing. It posts under VOICE_MAIL through the 4-argument loaders, and author must be
     * non-null.
     */
    @Override
    public void createVoiceMailNotification(Conversation conversation, ContactMethod author, String from, String voiceMailId, String transcription, String subtitle) {
        Logger.debug(TAG, "handleIncomingMessage() -> Let's show an audio notification");

        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }

        final String conversationId;
        // Without a conversation, the id is generated from a list holding only the author, the
        // same way missed calls key their table.
        if (conversation == null) {
            List<ContactMethod> contactMethods = new ArrayList<>();
            contactMethods.add(author);
            conversationId = ConversationImpl.sortAndGenerateConversationId(contactMethods);
        } else {
            conversationId = conversation.getId();
        }
        final Contact contact = author.getContact();
        final Persona persona = author.getPersona();

        VoiceMailCallLogImpl voiceMail = new VoiceMailCallLogImpl(
                conversationId, CallLog.CallType.MISSED, 0L,
                ImageLoaderService.MultiMediaAssetType.VoiceMail.toString(),
                "audio/mp4", voiceMailId, transcription);
        imageLoaderService.getVoiceMail(
                voiceMail,
                new ImageLoaderListener() {
                    @Override
                    public void onLoadComplete(Bitmap imageBitmap) {
                        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        builder.setAutoCancel(true);
                        builder.setSmallIcon(R.drawable.ic_stat_notify);
                        // An empty subtitle falls back to the audio-received string.
                        builder.setContentText(TextUtils.isEmpty(subtitle) ? context.getString(R.string.notification_audio_received) : subtitle);
                        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
                        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

                        if (contact != null) {
                            Logger.debug(TAG, "createVoiceMailNotification -> contact != null");
                            loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.VOICE_MAIL, conversationId);
                        } else if (persona != null) {
                            Logger.debug(TAG, "createVoiceMailNotification -> persona != null");
                            loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.VOICE_MAIL, conversationId);
                        } else {
                            Logger.debug(TAG, "createVoiceMailNotification -> contact == null && persona == null");
                            loadContactMethodAvatarForMessageNotification(author, builder, NotificationHandler.VOICE_MAIL, conversationId);
                        }
                    }

                    @Override
                    public void onLoadStarted() {

                    }

                    @Override
                    public void onLoadProgress(int progress) {

                    }

                    @Override
                    public void onLoadFailed() {

                    }

                    @Override
                    public void onLoadCancelled() {

                    }
                }
        );
    }


    /**
     * Unlike the message paths, disabled notifications give no sound even in the foreground.
     * Otherwise the tone plays first, the call is recorded per caller, and the calling avatar
     * loaders post under MISSED_CALL.
     */
    @Override
    public void createMissedCallNotification(final String formattedNumber, final ContactMethod contactMethod, final Conversation conversation,
                                             int callKind, final String dialOut) {
        Logger.debug(TAG, "createMissedCallNotification() ");

        if (!storageWrapper.enableNotifications()) {
            return;
        }

        playSoundAndVibrate();
        String missedCallText = context.getResources().getString(R.string.notification_missed_call);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);

        Logger.debug(TAG, "createMissedCallNotification contactMethod.getDisplayString() " + contactMethod.getDisplayString());
        String contentTitle = contactMethod.getDisplayString();
        // Restricted numbers show the restricted-caller label both as title and in the ticker.
        if (RegexUtils.isRestrictedPhoneNumber(contentTitle)) {
            contentTitle = context.getResources().getString(R.string.restricted_caller);
        }
        builder.setContentTitle(contentTitle);
        builder.setContentText(missedCallText);
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));


        // Reset by clearMissedNotifications, removeNotification and clearAllNotifications.
        numMissedCalls++;
        builder.setNumber(numMissedCalls);

        String title = contactMethod.getDisplayString();
        if (RegexUtils.isRestrictedPhoneNumber(title)) {
            title = context.getResources().getString(R.string.restricted_caller);
        }
        // A caller titled T gives the plain ticker "T : " followed by the missed-call text, since
        // fromHtml(...).toString() drops the bold tags.
        String ticker = Html.fromHtml("<b>" + title + "</b>" + " : " + missedCallText).toString();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        builder.setTicker(ticker);

        autoNotification.add(ticker);

        Intent wearableIntent = new Intent(context, WearableService.class);

        String conversationTitle = "";
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                conversationTitle = TextUtil.getConversationTitle(conversation, ticker.substring(0, ticker.indexOf(":") + 1));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                conversationTitle = contactMethod.getDisplayString();
            }
        }

        PendingIntent mReplyPendingIntent =
                PendingIntent.getService(context,
                        0,
                        wearableIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationTitle);
        unreadConvBuilder.setReplyAction(mReplyPendingIntent, remoteInput)
                .setReadPendingIntent(mReplyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());

        // Unlike the message paths, only this ticker is added here, not the other autoNotification
        // entries.
        unreadConvBuilder.addMessage(ticker);
        carExtender.setColor(context.getResources().getColor(2131689756));
        builder.setAutoCancel(true);
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        // Keyed like voicemail: by conversation id, or by an id generated from the single caller.
        if (notifMissedCalls != null) {
            String id;
            if (conversation == null) {
                List<ContactMethod> tempList = new ArrayList<>();
                tempList.add(contactMethod);
                id = ConversationImpl.sortAndGenerateConversationId(tempList);
            } else {
                id = conversation.getId();
            }

            if (notifMissedCalls.containsKey(id)) {
                notifMissedCalls.remove(id);
            }
            notifMissedCalls.put(id, ticker);

            Set set = notifMissedCalls.entrySet();
            Iterator iterator = set.iterator();
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();


            // From the second missed call the expanded title shows the count. One to five calls
            // list each caller's latest ticker, and six or more get a count line.
            if (numMissedCalls == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.missed_call_text));
            } else {
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_missed_calls), numMissedCalls));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }
            if (numMissedCalls < 6 && numMissedCalls > 0) {
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();
                    if (mapEntry.getKey() != null) {
                        builder.setStyle(inboxStyle.addLine((CharSequence) mapEntry.getValue()));
                    }
                }
            } else {
                bigTextStyle.bigText(String.format(context.getResources().getString(R.string.info_missed_calls), numMissedCalls));
                builder.setStyle(bigTextStyle);
            }
        }

        if (notifMissedCalls != null) {
            // With more than one caller in the table, no per-caller actions are added.
            if (notifMissedCalls.size() > 1) {
                Intent intent = new Intent(context, HomeActivity.class);
                intent.putExtra("com.android.gartabex.NAVIGATE", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

            } else {
                // With one caller, a call-back action opens the dialer with dialOut and the
                // display string, using fixed request code 3000. A message action opens the
                // conversation, or the compose screen prefilled with the contact method when there
                // is no conversation.
                Intent launchIntent = new Intent(context, DialerActivity.class);
                launchIntent.putExtra("com.gartabex.android.fragment.INTENT_ADDRESS_TO_CALL", dialOut);
                launchIntent.putExtra("com.gartabex.android.fragment.INTENT_DISPLAY_STRING", contactMethod.getDisplayString());
                PendingIntent goDialer = PendingIntent.getActivity(context, 3000, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(R.drawable.history_state_outgoing_call_small, context.getString(R.string.call_notification), goDialer);
                if (conversation != null) {
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addParentStack(HomeActivity.class);

                    launchIntent = new Intent(context, ConversationActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversation.getId());
                    Logger.debug(TAG, "Builder for conversation: " + conversation.getId());

                    taskStackBuilder.addNextIntent(launchIntent);
                    // Random request codes keep this PendingIntent apart from others aimed at the
                    // same activity.
                    PendingIntent notificationPendingIntent = taskStackBuilder.getPendingIntent(
                            random.nextInt(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    builder.addAction(R.drawable.ic_notification_reply,
                            context.getString(R.string.notification_message), notificationPendingIntent);
                } else {
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addParentStack(ComposeActivity.class);

                    launchIntent = new Intent(context, ComposeActivity.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("com.android.gartabex.REAL_CONTACT_METHOD", contactMethod);

                    taskStackBuilder.addNextIntent(launchIntent);
                    PendingIntent notificationPendingIntent = taskStackBuilder.getPendingIntent(
                            random.nextInt(),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                    builder.addAction(R.drawable.ic_notification_reply,
                            context.getString(R.string.notification_message), notificationPendingIntent);
                }
            }
        }

        // The conversation-id argument is MISSED_CALL as a string; showNotificationForCalling only
        // logs it.
        if (contactMethod.getContact() != null) {
            Logger.debug(TAG, "createMissedCallNotification -> contact != null");
            loadContactAvatarForCallingNotification(contactMethod.getContact(), builder, NotificationHandler.MISSED_CALL, NotificationHandler.MISSED_CALL + "");
        } else if (contactMethod.getPersona() != null) {
            Logger.debug(TAG, "createMissedCallNotification -> persona != null");
            loadPersonaAvatarForCallingNotification(contactMethod.getPersona(), builder, NotificationHandler.MISSED_CALL, NotificationHandler.MISSED_CALL + "");
        } else if (contactMethod != null) {
            Logger.debug(TAG, "createMissedCallNotification -> getAuthor() != null");
            loadContactMethodAvatarForCallingNotification(contactMethod, builder, NotificationHandler.MISSED_CALL, NotificationHandler.MISSED_CALL + "");
        } else {
            Logger.debug(TAG, "createMissedCallNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
    }

    /**
     * Cancels the missed-call entry and resets its counter and table. Missed-call tickers stay in
     * autoNotification.
     */
    @Override
    public void clearMissedNotifications() {
        manager.cancel(MISSED_CALL);
        numMissedCalls = 0;
        notifMissedCalls.clear();
    }

    @Override
    public void clearVoiceMailNotification() {
        manager.cancel(VOICE_MAIL);
    }

    @Override
    public void clearDeliveryFailureNotification() {
        manager.cancel(DELIVERY_FAILED_NOTIFICATION);
    }

    /**
     * The next persona showNotification offers mark-as-read to whichever conversation comes first.
     */
    @Override
    public void clearPreviousConversation() {
        previousConversationId = "";
    }

    /**
     * The conversation id only goes into the log. This cancels the shared MESSAGE_NOTIFICATION and
     * resets the message and missed-call counters and tables, while a posted missed-call
     * notification stays visible.
     */
    @Override
    public void removeNotification(String conversationId) {
        int notificationId;
        Logger.debug(TAG, "add/remove -> removeNotification() -> conversationId: " + conversationId +
                " | notificationID: " + MESSAGE_NOTIFICATION);
        notificationId = MESSAGE_NOTIFICATION;
        manager.cancel(notificationId);
        numMessages = 0;
        numMissedCalls = 0;
        notifMessage.clear();
        notifMissedCalls.clear();
        autoNotification.clear();
    }

    /**
     * Acts only after an earnings notification was built in this process; the counter and running
     * total then restart from zero.
     */
    @Override
    public void removeEarningNotification() {
        Logger.debug(TAG, "removeEarningNotification() ");
        if (earningnotification != null) {
            manager.cancel(EARNINGS_NOTIFICATION);
            numEarnings = 0;
            totalEarningsEarned = 0.0;
            earningnotification = null;
        }

    }

    @Override
    public void removeFailedCallingNotification() {
        manager.cancel(FAILED_INCOMING_CALL_NOTIFICATION);
    }

    /**
     * Stops and drops the countdown so the next connected call starts a new one. Clearing
     * staticCallNotification lets playSoundAndVibrate play tones again. With no call tracked it
     * still cancels the id.
     */
    @Override
    public void removeStaticCallNotification() {
        Logger.debug(TAG, "removeStaticCallNotification() ");
        if (staticCallNotification != null) {
            Logger.debug(TAG, "removeStaticCallNotification() staticCallNotification !=null");
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            manager.cancel(IN_CALL_NOTIFICATION);
            staticCallNotification = null;
            staticCallNotificationBuilder = null;
        } else {
            manager.cancel(IN_CALL_NOTIFICATION);
        }
    }

    /**
     * At most one countdown runs. showNotificationForStaticCalling starts one only while this is
     * null, and removeStaticCallNotification clears it.
     */
    private CountDownTimer countDownTimer;

    /**
     * Shows an incoming or active call. On Lollipop and later, an incoming call with heads-up on
     * opens InCallActivity instead of a notification when the app is in the foreground, or when
     * the screen is locked and lock bypass is on. Without calling permissions nothing is shown.
     * Otherwise it rebuilds the ongoing notification for the call's state and posts it once an
     * avatar is ready.
     */
    @Override
    public void createStaticCallNotification(final String contentTitle, final ContactMethod from, final GartaBexCall gartaBexCall) {
        Logger.debug(TAG, "createStaticCallNotification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isForegrounded) {
                if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING && storageWrapper.isHeadsUpEnabled()) {
                    // start in-call activity, only when the app is foreground.
                    Logger.debug(TAG, "isForegrounded, Starting in-call activity from NotificationHandler");
                    Intent intent = new Intent(context, InCallActivity.class);
                    intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                    intent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    context.startActivity(intent);
                    return;
                }
            }
        }
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING
                    && storageWrapper.isHeadsUpEnabled()
                    && storageWrapper.isBypassLock()
                    && keyguardManager.isKeyguardLocked()) {
                // start in-call activity, and show the call on a locked screen
                Logger.debug(TAG, "Keyguard is enable, Starting in-call activity from NotificationHandler");
                Intent intent = new Intent(context, InCallActivity.class);
                intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, gartaBexCall.getOtherPartyAddress());
                intent.putExtra(InCallActivity.EXTRA_CALL_KIND, "INCOMING_CALL");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                context.startActivity(intent);
                return;
            }
        }

        // Checked after the two activity shortcuts, so those still start without these
        // permissions.
        if (!EasyPermissions.hasPermissions(context, PermissionsUtil.CALLING_PERMISSIONS)) {
            Logger.debug(TAG, "Do not show notification if it doesn't have permissions");
            return;
        }

        String staticCallText = context.getResources().getString(R.string.notification_active_call);

        // Replaces the stored builder; a countdown already running keeps the builder it was given.
        staticCallNotificationBuilder = new NotificationCompat.Builder(context);
        staticCallNotificationBuilder.setAutoCancel(false);
        staticCallNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);

        String title = gartaBexCall.getDisplayString();
        if (RegexUtils.isRestrictedPhoneNumber(title)) {
            title = context.getResources().getString(R.string.restricted_caller);
        }
        staticCallNotificationBuilder.setContentTitle(title);
        // Ongoing and not auto-cancel, so the user can neither swipe it away nor dismiss it by
        // tapping; it ends only when IN_CALL_NOTIFICATION is cancelled.
        staticCallNotificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            staticCallNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
            staticCallNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            staticCallNotificationBuilder.setCategory(NotificationCompat.CATEGORY_STATUS);
        }


        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.toString());
        Logger.debug(TAG, "createStaticCallNotification() -> " + gartaBexCall.getDisplayString());
        // Dialing states show "dialing". Incoming shows "ringing" and, in heads-up mode, gets max
        // priority, the call category and decline and accept actions. Connected starts at "0:00",
        // and terminated removes the notification and returns. Any other state leaves the text
        // unset.
        if (gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATED
                || gartaBexCall.getCallState() == GartaBexCall.CallState.INITIATING
                || gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTING) {
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_dialing));
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.INCOMING) {
            staticCallNotificationBuilder.setContentText(context.getString(R.string.notification_ringing));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
                staticCallNotificationBuilder.setPriority(Notification.PRIORITY_MAX);
                staticCallNotificationBuilder.setVibrate(new long[0]);
                staticCallNotificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

                Logger.debug(TAG, "createStaticCallNotification -> Build.VERSION.SDK_INT >= 21 incoming call, BackgroundCallingService gartaBexCall.toString(): " + gartaBexCall.toString());
                // Both actions send the other party's address and a resource string naming the
                // action to BackgroundCallingService. Random request codes keep the two
                // PendingIntents apart, so accept's extras do not overwrite decline's.
                Intent declineCallIntent = new Intent(context, BackgroundCallingService.class);
                declineCallIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_reject_string));
                declineCallIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                PendingIntent declineCallPendingIntent = PendingIntent.getService(context, random.nextInt(), declineCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.cancel_icon,
                        context.getString(R.string.incoming_call_reject_string), declineCallPendingIntent);

                Intent acceptCallIntent = new Intent(context, BackgroundCallingService.class);
                acceptCallIntent.putExtra(BackgroundCallingService.callActionIntentKey, context.getString(R.string.incoming_call_accept_string));
                acceptCallIntent.putExtra(BackgroundCallingService.gartaBexCallIntentKey, gartaBexCall.getOtherPartyAddress());
                PendingIntent acceptCallPendingIntent = PendingIntent.getService(context, random.nextInt(), acceptCallIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

                staticCallNotificationBuilder.addAction(R.drawable.checkmark_icon,
                        context.getString(R.string.incoming_call_accept_string), acceptCallPendingIntent);
            }
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTED) {
            if (staticCallNotificationBuilder != null) {
                staticCallNotificationBuilder.setContentText("0:00");
            }
        } else if (gartaBexCall.getCallState() == GartaBexCall.CallState.TERMINATED) {
            removeStaticCallNotification();
            return;
        }

        staticCallNotificationBuilder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);

        Logger.debug(TAG, "notificationSubtitle " + staticCallText);
        // When the active-call text has a colon, the ticker splits at it. Otherwise the ticker is
        // "Title : text", with the restricted-caller label for restricted numbers. The bold markup
        // survives here because the Spanned from fromHtml is passed on without toString.
        if (staticCallText.contains(":")) {
            String messageTitle = staticCallText.substring(0, staticCallText.indexOf(":"));
            String messageContent = staticCallText.substring(staticCallText.indexOf(":") + 1);
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" + messageTitle + "</b>" + messageContent));
        } else {
            String tickerTitle = gartaBexCall.getDisplayString();
            if (RegexUtils.isRestrictedPhoneNumber(tickerTitle)) {
                tickerTitle = context.getResources().getString(R.string.restricted_caller);
            }
            staticCallNotificationBuilder.setTicker(Html.fromHtml("<b>" +
                    tickerTitle + "</b>" + " : " + staticCallText));
        }

        // Same object as gartaBexCall; no copy is made.
        final GartaBexCall copyOfCall = gartaBexCall;

        // The avatar comes from the caller's contact, persona or contact method. With no caller at
        // all, a letter avatar from the call's display string is drawn here and the notification
        // posts at once.
        if (from != null && from.getContact() != null) {
            Logger.debug(TAG, "createStaticCallNotification -> contact != null");
            loadContactAvatarForStaticNotification(from.getContact(), staticCallNotificationBuilder, copyOfCall);
        } else if (from != null && from.getPersona() != null) {
            Logger.debug(TAG, "createStaticCallNotification -> persona != null");
            loadPersonaAvatarForStaticNotification(from.getPersona(), staticCallNotificationBuilder, copyOfCall);
        } else if (from != null) {
            Logger.debug(TAG, "createStaticCallNotification -> getAuthor() != null");
            loadContactMethodAvatarForStaticNotification(from, staticCallNotificationBuilder, copyOfCall);
        } else {
            Logger.debug(TAG, "createStaticCallNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
            String displayName = copyOfCall.getDisplayString();
            CharacterDrawable characterDrawable = UIUtils.createCharacterDrawable(displayName, context, false);
            Bitmap bitmap =
                    Bitmap.createBitmap(UIUtils.convertPxToDp(context, 64),
                            UIUtils.convertPxToDp(context, 64), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            characterDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            characterDrawable.draw(canvas);
            if (bitmap != null) {
                staticCallNotificationBuilder.setLargeIcon(bitmap);
                wearableExtender.setBackground(bitmap);
                carExtender.setLargeIcon(bitmap);
            }
            showNotificationForStaticCalling(staticCallNotificationBuilder, copyOfCall);
        }
    }

    /**
     * Posts calling notifications under notificationType, which is also the request code for the
     * home-screen tap with NAVIGATE 2. Only MISSED_CALL gets a delete intent. If posting throws,
     * the error is logged and the wake lock is skipped.
     */
    public void showNotificationForCalling(final NotificationCompat.Builder builder, final int notificationType,
                                           final String conversationId) {
        Logger.debug(TAG, "showNotificationForCalling for missed call");
        Intent intent = new Intent(context, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.android.gartabex.NAVIGATE", 2);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(context, notificationType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (notificationType == MISSED_CALL) {
            PendingIntent cancelNotificationPendingIntent = buildDeleteIntent(notificationType);
            if (cancelNotificationPendingIntent != null) {
                Logger.debug(TAG, "showNotificationForCalling() Setting notification Delete pending Intent: " +
                        cancelNotificationPendingIntent + ", for notification id: " + notificationType);
                builder.setDeleteIntent(buildDeleteIntent(notificationType));
            }
        }
        builder.setContentIntent(notificationPendingIntent);
        final Notification messageNotification = builder.build();

        Logger.debug(TAG, "add/remove -> Let's show the notification for conversationId: " + conversationId + " with ID: " + notificationType);
        try {
            manager.notify(notificationType, messageNotification);
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                    wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                }
            }
        } catch (SecurityException e) {
            Logger.error(TAG, e);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public void clearCallingNotification() {
        manager.cancel(IN_CALL_NOTIFICATION);
    }

    /**
     * Tapping opens InCallActivity for the call's address, marked as an incoming or outgoing call.
     * The built notification is stored in staticCallNotification before posting, and a connected
     * call starts the countdown once. A null builder is only logged.
     */
    public void showNotificationForStaticCalling(NotificationCompat.Builder builder, final GartaBexCall gartaBexCall) {
        Logger.debug(TAG, "showNotificationForStaticCalling " + gartaBexCall.getCallState());

        String otherPartyAddress = gartaBexCall.getOtherPartyAddress();
        Intent intent = new Intent(context, InCallActivity.class);
        intent.putExtra(InCallActivity.EXTRA_CALL_ADDRESS, otherPartyAddress);
        intent.putExtra(InCallActivity.EXTRA_CALL_KIND,
                gartaBexCall.isIncomingCall() ? "INCOMING_CALL" : "OUTGOING_CALL");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A random request code with FLAG_UPDATE_CURRENT gives each post its own PendingIntent.
        int id = random.nextInt();
        final PendingIntent contentIntent =
                PendingIntent.getActivity(context,
                        id,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        if (builder != null) {
            builder.setContentIntent(contentIntent);


            staticCallNotification = builder.build();

            Logger.debug(TAG, "add/remove -> Let's show the static notification for the incoming call");

            manager.notify(IN_CALL_NOTIFICATION, staticCallNotification);

            if (gartaBexCall.getCallState() == GartaBexCall.CallState.CONNECTED && countDownTimer == null) {
                // Arguments include a span of 12 * 60 * 60 * 1000 = 43,200,000 ms, the 900 ms
                // interval, the call's display string and start time, and the builder.
                countDownTimer = new CustomCountDown(((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI(),
                        gartaBexCall.getOtherPartyAddress(),
                        12 * 60 * 60 * 1000,//milliseconds
                        STATIC_CALL_NOTIFICATION_DELAY,
                        gartaBexCall.getDisplayString(),
                        gartaBexCall.getStartTime(),
                        builder);
                countDownTimer.start();
            }
            Logger.debug(TAG, "enableWakeScreen - " + storageWrapper.enableWakeScreen());
            if (storageWrapper.enableWakeScreen()) {
                Logger.debug(TAG, "enableWakeScreen - wakelocking!");
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    final PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), TAG);
                    wakeLock.acquire(WAKE_LOCK_TIMEOUT);
                }
            }
        } else {
            Logger.debug(TAG, "notificationBuilder is null");
        }
    }

    /**
     * Same structure as the text path, for messages whose media cannot be shown. A multimedia
     * message shows its SMS asset text, or the unsupported-attachment string when that is empty;
     * any other message shows its text after the first colon.
     */
    @Override
    public void createUnknownMediaMessageNotification(Conversation conversation, Message message) {
        Contact contact = message.getAuthor() != null ? message.getAuthor().getContact() : null;
        Persona persona = message.getAuthor() != null ? message.getAuthor().getPersona() : null;
        ContactMethod from = message.getAuthor() != null ? message.getAuthor() : null;
        String conversationId = conversation != null ? conversation.getId() : null;

        String senderName = "";
        if (from != null && !TextUtils.isEmpty(from.getDisplayString())) {
            senderName = from.getDisplayString();
        }

        Logger.debug(TAG, "createTextMessageNotification() -> Let's show a text notification " + isForegrounded);
        if (!storageWrapper.enableNotifications()) {
            if (isForegrounded) {
                playSoundAndVibrate();
            }
            return;
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        String ticker = "";
        if (message instanceof MultiMediaMessage) {
            MultiMediaMessage multiMediaMessage = (MultiMediaMessage) message;
            String mediaText = "";
            // Example: an SMS asset "photo.jpg" gives the ticker "Title: photo.jpg"; a null or
            // empty asset uses the unsupported-attachment string instead.
            if (multiMediaMessage.getSmsAsset() != null && multiMediaMessage.getSmsAsset().length() > 0) {
                mediaText = multiMediaMessage.getSmsAsset();
            } else {
                mediaText = context.getString(R.string.unsupported_attachment_string);
            }
            if (conversation != null) {
                if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<strong>" + TextUtil.getConversationTitle(conversation,
                            context.getString(R.string.unknown_contact)) + ": </strong>" + mediaText).toString();
                } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                    ticker = Html.fromHtml("<strong>" + senderName + ": </strong>" + mediaText).toString();
                }
            }
            builder.setContentText(mediaText);
        } else {
            // A message with empty text keeps an empty ticker.
            builder.setContentText(message.getContent() == null ? null : message.getContent().getText());
            if (message != null && message.getContent() != null
                    && !TextUtils.isEmpty(message.getContent().getText())) {
                String text = message.getContent().getText();
                String messageText = text;
                if (message.getContent().getText().contains(":")) {
                    messageText = message.getContent().getText().substring(message.getContent().getText().indexOf(":") + 1);
                }
                if (conversation != null) {
                    if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                        ticker = Html.fromHtml("<strong>" + TextUtil.getConversationTitle(conversation,
                                message.getContent().getText().substring(0, message.getContent().getText().indexOf(":") + 1)) + ": </strong>"
                                + messageText).toString();
                    } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                        ticker = Html.fromHtml("<strong>" + senderName + ": </strong>"
                                + messageText).toString();
                    }
                }
            }
        }

        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                builder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                builder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }

        builder.setVibrate(new long[0]);

        numMessages++;
        builder.setNumber(numMessages);

        final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        publicBuilder.setNumber(numMessages);
        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                publicBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,
                        context.getString(R.string.unknown_contact)));
            } else {
                publicBuilder.setContentTitle(context.getString(R.string.group_message));
            }
        }
        if (numMessages == 1) {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_single_text));
        } else {
            publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        }
        final String notificationSubtitle = ticker;
        String text = message.getContent() == null ? null : message.getContent().getText();

        builder.setTicker(notificationSubtitle);

        if (notifMessage != null && conversationId != null) {

            if (notifMessage.containsKey(conversationId)) notifMessage.remove(conversationId);
            // Recorded like the text path, so the inbox and the tap target count this
            // conversation.
            notifMessage.put(conversationId, ticker);
            autoNotification.add(notificationSubtitle);
            Set set = Collections.synchronizedSet(notifMessage.entrySet());

            Iterator iterator = set.iterator();

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();


            if (numMessages == 1) {
                inboxStyle.setBigContentTitle(context.getResources().getString(R.string.new_message));

            } else {
                builder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                publicBuilder.setContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setBigContentTitle(String.format(context.getResources().getString(R.string.multiple_new_messages), numMessages));
                inboxStyle.setSummaryText(context.getResources().getString(R.string.app_name));
            }

            if (numMessages < 6 && numMessages > 0) {
                while (iterator.hasNext()) {
                    Map.Entry mapEntry = (Map.Entry) iterator.next();

                    if (mapEntry.getKey() != null) {
                        inboxStyle.addLine((CharSequence) mapEntry.getValue());
                    }
                }
            } else {
                bigTextStyle.bigText(String.format(context.getResources().getString(R.string.info_new_messages), numMessages));
                builder.setStyle(bigTextStyle);
            }
        }
        Intent wearableIntent = new Intent(context, WearableService.class);
        if (conversationId != null) {
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversationId);
        }
        wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
        // The second argument is the ticker up to its first colon, for example "Title:" for
        // "Title: photo.jpg".
        String conversationTitle = TextUtil.getConversationTitle(conversation, ticker.substring(0, ticker.indexOf(":") + 1));

        PendingIntent mReplyPendingIntent =
                PendingIntent.getService(context,
                        0,
                        wearableIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationTitle);
        unreadConvBuilder.setReplyAction(mReplyPendingIntent, remoteInput)
                .setReadPendingIntent(mReplyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());
        for (Object entry : autoNotification) {
            String entryText = entry.toString();
            entryText = entryText.substring(entryText.indexOf(":") + 1);
            unreadConvBuilder.addMessage(entryText);
        }
        carExtender.setColor(context.getResources().getColor(2131689756));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(buildDeleteIntent(NotificationHandler.MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        if (conversation != null) {
            if (conversation.getType() == Conversation.TYPE_NON_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null");
                    loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null");
                    loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (from != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                }
            } else if (conversation.getType() == Conversation.TYPE_MULTICONVERSATION) {
                if (contact != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> contact != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (persona != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> persona != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithPersona(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else if (from != null && conversationId != null) {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> getAuthor() != null, Conversation.TYPE_MULTICONVERSATION");
                    loadAvatarForGroupMessageNotificationWithContactMethod(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversationId, conversation, message);
                } else {
                    Logger.debug(TAG, "createUnknownMediaMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null, Conversation.TYPE_MULTICONVERSATION");
                }
            }
        }
        builder.setPublicVersion(publicBuilder.build());
    }

    /**
     * Dispatches by contact, then persona, then contact method. contactMethod is only tested for
     * null; the contact method actually drawn is message.getAuthor(). conversation must be
     * non-null, since its id is read on every branch.
     */
    public void loadAvatarForGameNotification(Contact contact, Persona persona, ContactMethod contactMethod,
                                              GameMessage message, final NotificationCompat.Builder builder,
                                              Conversation conversation, GameMessage gameMessage) {
        if (contact != null) {
            Logger.debug(TAG, "createGameMessageNotification -> contact != null");
            loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
        } else if (persona != null) {
            Logger.debug(TAG, "createGameMessageNotification -> persona != null");
            loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
        } else if (contactMethod != null) {
            Logger.debug(TAG, "createGameMessageNotification -> getAuthor() != null");
            loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
        } else {
            Logger.debug(TAG, "createGameMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
        }
    }

    /**
     * Carries the builder and routing data across an asynchronous avatar load. A loaded bitmap
     * replaces the letter avatar on the builder and both shared extenders. Success and failure
     * both post, and a cancel posts nothing.
     */
    private class NotificationContentHolder implements ImageLoaderListener {
        NotificationCompat.Builder notificationBuilder;
        int notificationType;
        String conversationId;
        /**
         * 0 posts through showNotification, any other value through showNotificationForCalling.
         */
        int type; //conversation - 0, calling - 1

        NotificationContentHolder(NotificationCompat.Builder builder, int notificationType, String conversationId, int type) {
            this.notificationBuilder = builder;
            this.notificationType = notificationType;
            this.conversationId = conversationId;
            this.type = type;
        }

        @Override
        public void onLoadComplete(Bitmap bitmap) {
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
                wearableExtender.setBackground(bitmap);
                carExtender.setLargeIcon(bitmap);
            }
            if (type == 0) {
                showNotification(notificationBuilder, notificationType, conversationId);
            } else {
                showNotificationForCalling(notificationBuilder, notificationType, conversationId);
            }
        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadProgress(int i) {

        }

        @Override
        public void onLoadFailed() {
            if (type == 0) {
                showNotification(notificationBuilder, notificationType, conversationId);
            } else {
                showNotificationForCalling(notificationBuilder, notificationType, conversationId);
            }
        }

        @Override
        public void onLoadCancelled() {

        }

    }
    /**
     * Like NotificationContentHolder, but it always posts through the persona showNotification,
     * carrying the persona, conversation and message that method needs.
     */
    private class NotificationTextContentHolder implements ImageLoaderListener {
        NotificationCompat.Builder notificationBuilder;
        int notificationType;
        String conversationId;
        int type;

        Persona persona;
        Conversation conversation;
        Message message;

        NotificationTextContentHolder(NotificationCompat.Builder builder, int notificationType, String conversationId, int type, Persona persona, Conversation conversation, Message message) {
            this.notificationBuilder = builder;
            this.notificationType = notificationType;
            this.conversationId = conversationId;
            this.type = type;
            this.persona = persona;
            this.conversation = conversation;
            this.message = message;
        }

        @Override
        public void onLoadComplete(Bitmap bitmap) {
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
                wearableExtender.setBackground(bitmap);
                carExtender.setLargeIcon(bitmap);
            }
            showNotification(persona, notificationBuilder, notificationType, conversationId, conversation, message);
        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadProgress(int i) {

        }

        @Override
        public void onLoadFailed() {
            showNotification(persona, notificationBuilder, notificationType, conversationId, conversation, message);
        }

        @Override
        public void onLoadCancelled() {

        }

    }

    /**
     * Carries the call notification's builder and call across an avatar load; success and failure
     * both post through showNotificationForStaticCalling.
     */
    private class NotificationInAppCallHolder implements ImageLoaderListener {
        NotificationCompat.Builder notificationBuilder;
        GartaBexCall gartaBexCall;


        NotificationInAppCallHolder(NotificationCompat.Builder builder, GartaBexCall copyOfCall) {
            this.notificationBuilder = builder;
            this.gartaBexCall = copyOfCall;
        }

        @Override
        public void onLoadComplete(Bitmap bitmap) {
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
                wearableExtender.setBackground(bitmap);
                carExtender.setLargeIcon(bitmap);
            }
            showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
        }

        @Override
        public void onLoadStarted() {

        }

        @Override
        public void onLoadProgress(int i) {

        }

        @Override
        public void onLoadFailed() {
            showNotificationForStaticCalling(notificationBuilder, gartaBexCall);
        }

        @Override
        public void onLoadCancelled() {

        }

    }

    /**
     * Summarises failed sends in one notification, posted only when notifications are enabled and
     * the app is in the background. Messages without a conversation id are ignored. The Resend and
     * Delete actions send every counted message id to BackgroundMessagingService, and no sound is
     * played.
     */
    @Override
    public void createDeliveryFailureNotification(List<Message> messages) {
        if (!storageWrapper.enableNotifications() || isForegrounded) {
            return;
        }

        if (messages == null) {
            return;
        }

        int totalMessages = 0;
        Set<String> conversationIds = new HashSet<>();
        ArrayList<String> messageIds = new ArrayList<>();
        String messageText = null;
        // Example: 3 failures in 2 conversations give totalMessages 3 and two conversation ids;
        // messageText keeps the first non-empty text found.
        for (Message message : messages) {
            if (!Util.isEmpty(message.getConversationId())) {
                totalMessages++;
                conversationIds.add(message.getConversationId());
                messageIds.add(message.getId());
                if (Util.isEmpty(messageText) && message.getContent() != null && !Util.isEmpty(message.getContent().getText())) {
                    messageText = message.getContent().getText();
                }
            }
        }

        // Nothing is reported when no message had a conversation id, including an empty list.
        if (totalMessages <= 0 || conversationIds.size() <= 0) {
            return;
        }

        NotificationCompat.Builder messageNotificationBuilder = new NotificationCompat.Builder(context);
        messageNotificationBuilder.setAutoCancel(true);
        messageNotificationBuilder.setSmallIcon(R.drawable.ic_stat_notify);

        messageNotificationBuilder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        messageNotificationBuilder.setColor(ContextCompat.getColor(context, R.color.color_primary));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            messageNotificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            messageNotificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            messageNotificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        }

        // "Delete" action
        Intent deleteIntent = new Intent(context, BackgroundMessagingService.class);
        deleteIntent.setAction("com.android.gartabex.DELETE");
        deleteIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        // Both use request code 0 but their actions differ, so they stay separate PendingIntents.
        // FLAG_UPDATE_CURRENT makes a later failure notification replace their id lists.
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // "Resend" action
        Intent resendIntent = new Intent(context, BackgroundMessagingService.class);
        resendIntent.setAction("com.android.gartabex.RESEND");
        resendIntent.putExtra("com.android.gartabex.EXTRA_LIST_MESSAGE_ID", messageIds);
        PendingIntent resendPendingIntent = PendingIntent.getService(context, 0, resendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        messageNotificationBuilder.addAction(R.drawable.ic_notification_reply, context.getString(R.string.btn_resend), resendPendingIntent);
        messageNotificationBuilder.addAction(R.drawable.ic_delete, context.getString(R.string.btn_delete), deletePendingIntent);

        String conversationIdForIntent = null;
        // One message shows its text, when non-empty, and a tap into its conversation. Several in
        // one conversation show a count, for example 4, with the same tap. Several conversations
        // show message and conversation counts, for example 3 and 2, with a tap to the home
        // screen.
        if (totalMessages == 1) {
            messageNotificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_message));
            if (!Util.isEmpty(messageText)) {
                messageNotificationBuilder.setContentText(messageText);
            }
            // With a single counted message the set holds exactly one id, so next() returns that
            // conversation.
            conversationIdForIntent = conversationIds.iterator().next();
        } else {
            if (conversationIds.size() == 1) {
                messageNotificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_one_conversation));
                messageNotificationBuilder.setContentText(context.getString(R.string.delivery_failed_one_conversation_text, totalMessages));
                conversationIdForIntent = conversationIds.iterator().next();
            } else {
                messageNotificationBuilder.setContentTitle(context.getString(R.string.delivery_failed_multiple_conversations));
                messageNotificationBuilder.setContentText(context.getString(R.string.delivery_failed_multiple_conversations_text, totalMessages, conversationIds.size()));
            }
        }

        if (!Util.isEmpty(conversationIdForIntent)) {
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addParentStack(HomeActivity.class);

            Intent intent = new Intent(context, ConversationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.gartabex.android.activity.BUNDLE_CONVERSATION_ID", conversationIdForIntent);

            taskStackBuilder.addNextIntent(intent);
            messageNotificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(
                    NotificationHandler.DELIVERY_FAILED_NOTIFICATION,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        } else {

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

            Intent intent = new Intent(context, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            taskStackBuilder.addNextIntent(intent);
            messageNotificationBuilder.setContentIntent(taskStackBuilder.getPendingIntent(
                    NotificationHandler.DELIVERY_FAILED_NOTIFICATION,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT));
        }

        manager.notify(NotificationHandler.DELIVERY_FAILED_NOTIFICATION, messageNotificationBuilder.build());
    }

    /**
     * Cancels every per-conversation id in the mapping and saves an empty mapping, so numbering
     * restarts at 1. It then clears missed calls, the misc stack, voicemail, the call and earnings
     * notifications, the shared message entry and all message state.
     */
    @Override
    public void clearAllNotifications() {

        Set set = getNotificationsMapping().entrySet();

        Iterator iterator = set.iterator();

        while (iterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) iterator.next();
            // The values are Integers; parsing their string form gives back the same int.
            manager.cancel(Integer.parseInt(String.valueOf(mapEntry.getValue())));
        }
        notificationsMapping = new HashMap<String, Integer>();
        storageWrapper.savePushNotificationsMapping(notificationsMapping);

        clearMissedNotifications();
        clearUnknownNotifications();
        clearVoiceMailNotification();
        clearCallingNotification();
        removeEarningNotification();
        manager.cancel(MESSAGE_NOTIFICATION);
        numMessages = 0;
        numMissedCalls = 0;
        notifMessage.clear();
        notifMissedCalls.clear();
        autoNotification.clear();
    }

    /**
     * Remove the stacked miscellaneous notification from the notification bar.
     */
    @Override
    public void clearUnknownNotifications() {
        // Only an id posted since the last clear is cancelled. The misc list is then emptied, so
        // the next simple or join notification starts a new stack.
        if (unknownNotification != NotificationHandler.UNKNOWN_NOTIFICATION) {
            manager.cancel(unknownNotification);
            unknownNotification = NotificationHandler.UNKNOWN_NOTIFICATION;
            miscellanousNotificationsList = new ArrayList<MiscelanousNotifications>();
        }
    }

    /**
     * Clears message state only: the counter, mark-as-read tracking, the table, the shared entry
     * and the car list. Missed calls stay.
     */
    @Override
    public void clearTextNotification() {
        numMessages = 0;
        clearPreviousConversation();
        notifMessage.clear();
        manager.cancel(MESSAGE_NOTIFICATION);
        autoNotification.clear();
    }

    /**
     * Plays the text tone and vibrates as settings, an active call and the ringer mode allow. When
     * GeneralUtil reports zen mode, it does nothing, not even vibrate.
     */
    private void playSoundAndVibrate() {
        if (GeneralUtil.isZenModeEnabled((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))) {
            return;
        }
        Ringtone ringtone = null;
        Uri uri = null;
        // A stored tone URI is used unless it equals the ringtone_none string, which leaves no
        // tone. With no stored value the system default notification sound is used, and if looking
        // that up throws, the bundled message sound.
        String getCurrentRingtoneForMessaging = storageWrapper.getTextToneUri();
        if (!TextUtils.isEmpty(getCurrentRingtoneForMessaging)) {
            if (!getCurrentRingtoneForMessaging.equalsIgnoreCase(context.getResources().getString(R.string.ringtone_none))) {
                uri = Uri.parse(getCurrentRingtoneForMessaging);
                ringtone = RingtoneManager.getRingtone(
                        context.getApplicationContext(),
                        uri);
            }
        } else {
            try {
                Uri defaultUri =
                        RingtoneManager.getActualDefaultRingtoneUri(
                                context.getApplicationContext(),
                                RingtoneManager.TYPE_NOTIFICATION);
                ringtone = RingtoneManager.getRingtone(
                        context.getApplicationContext(),
                        defaultUri);
            } catch (Exception ex) {
                Logger.error(TAG, ex);
                uri = Uri.parse("android.resource://" +
                        context.getPackageName() + "/" + R.raw.message_received_sound_notification);
                ringtone = RingtoneManager.getRingtone(
                        context.getApplicationContext(),
                        uri);
            }
        }

        Vibrator vibrator = null;
        if (storageWrapper.enableVibrateOnNewMessage()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        // During a call only a vibration is given, and nothing at all when vibration is off.
        if (staticCallNotification != null) {
            if (vibrator != null) {
                vibrator.vibrate(VIBRATION_DURATION);
            }
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent gives nothing, vibrate mode gives vibration only if it is enabled, and normal
        // mode gives tone and vibration. Example: normal mode with message vibration off plays
        // only the tone.
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (vibrator != null) {
                    vibrator.vibrate(VIBRATION_DURATION);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringtone != null) {
                    try {
                        // A failing play is logged, and vibration still follows.
                        ringtone.play();
                    } catch (Exception ex) {
                        Logger.error(TAG, ex);
                    }
                }
                if (vibrator != null) {
                    vibrator.vibrate(VIBRATION_DURATION);
                }
                break;
        }
    }

    /**
     * Posted without checking the notification setting. Each reward adds to the running total
     * shown in the text, and the badge counts rewards. The listener and analytics get only this
     * reward, and the tone plays before posting.
     */
    @Override
    public void createEarningNotification(String currencyString, double creditsRewarded) {

        StringBuilder debugMessage = new StringBuilder();
        debugMessage.append("createEarningNotification -> " + "Let's show a reward notification: ");
        debugMessage.append(creditsRewarded).append(", ").append("isForegrounded:").append(isForegrounded);
        Logger.debug(TAG, debugMessage.toString());

        totalEarningsEarned = totalEarningsEarned + creditsRewarded;

        NotificationCompat.Builder earningsBuilder = new NotificationCompat.Builder(context);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        earningsBuilder.setStyle(bigTextStyle);
        earningsBuilder.setAutoCancel(true);
        earningsBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        earningsBuilder.setContentTitle(context.getString(R.string.congratulations_text) + "!");
        earningsBuilder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        if (GeneralUtil.shouldOverrideDebug) {
            Logger.debug(TAG, "CurrencyString = " + totalEarningsEarned + " -- CreditsRewarded = " + creditsRewarded);
        }
        // Example: rewards of 0.6 and 0.6 total 1.2, which is above 1, so the total is shown with
        // the currency string. A total of exactly 1.0 is not above 1. If the currency string
        // matches CurrencyUtil's USD or CAD symbol, it shows as 100 with "¢", since cents are
        // Math.round(total * 100); other currencies keep the plain total.
        if (totalEarningsEarned > 1) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Credit reward is greater than 1");
            }
            earningsBuilder.setContentText(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            earningsBuilder.setTicker(Html.fromHtml(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        } else if (currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("USD")) || currencyString.equalsIgnoreCase(CurrencyUtil.getCurrencySymbolForCode("CAD"))) {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Changing $ to ¢");
            }
            earningsBuilder.setContentText(String.format(
                    context.getString(R.string.earnings_information_text_less_than_one), "¢", (int) Math.round(totalEarningsEarned * 100)));
            bigTextStyle.bigText(String.format(
                    context.getString(R.string.earnings_information_text_less_than_one), "¢", (int) Math.round(totalEarningsEarned * 100)));
            earningsBuilder.setTicker(Html.fromHtml(String.format(
                    context.getString(R.string.earnings_information_text_less_than_one), "¢", (int) Math.round(totalEarningsEarned * 100))).toString());
        } else {
            if (GeneralUtil.shouldOverrideDebug) {
                Logger.debug(TAG, "Currency wasn't USD or CAD");
            }
            earningsBuilder.setContentText(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            bigTextStyle.bigText(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned));
            earningsBuilder.setTicker(Html.fromHtml(String.format(
                    context.getString(R.string.earnings_information_text), currencyString, totalEarningsEarned)).toString());
        }
        numEarnings = numEarnings + 1;
        earningsBuilder.setNumber(numEarnings);

        Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("com.android.gartabex.NAVIGATE", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        playEarningSoundAndVibrate();
        // FLAG_ONE_SHOT without FLAG_UPDATE_CURRENT, and a random request code, so each earnings
        // tap is a new PendingIntent.
        earningsBuilder.setContentIntent(PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_ONE_SHOT));
        earningnotification = earningsBuilder.build();

        // The listener and analytics run before notify.
        notifyEarningPushToUI(currencyString, creditsRewarded);
        notifyEarnEventToBI(currencyString, creditsRewarded);
        manager.notify(EARNINGS_NOTIFICATION, earningnotification);
    }

    /**
     * Replaces any earlier listener.
     */
    @Override
    public void addNotificationEarningInterfaceListener(NotificationEarningInterface notificationEarningInterface) {
        this.notificationEarningInterface = notificationEarningInterface;
    }

    @Override
    public void removeNotificationEarningInterfaceListener() {
        this.notificationEarningInterface = null;
    }

    @Override
    public NotificationEarningInterface getNotificationEarningInterface() {
        return this.notificationEarningInterface;
    }

    /**
     * @param currencyString - the name of the currency.
     * @param creditsRewarded - the amount rewarded.
     */
    public void notifyEarnEventToBI(String currencyString, double creditsRewarded) {
        // Logs "earnCreditSuccess" with the balance before and after the reward; nothing happens
        // without a logged-in user. Example: a balance of 2.5 and a reward of 0.5 give "2.5" and
        // "3.0".
        User loggedInUser = null;
        GartaBexAPI gartaBexAPI = ((GartaBexApplication) context.getApplicationContext()).getGartaBexAPI();
        if(gartaBexAPI != null && gartaBexAPI.getUserService() != null) {
            if(gartaBexAPI.getUserService().isLoggedIn()) {
                loggedInUser = gartaBexAPI.getUserService().getLoggedInUser();
            }
        }
        if(loggedInUser != null) {
            double balance = loggedInUser.getBalance();
            HashMap<String, String> balances = new HashMap<String, String>();
            balances.put("balancebefore",Double.toString(balance));
            balances.put("balanceafter",Double.toString(( balance + creditsRewarded)));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("earnCreditSuccess", balances);
        }
    }

    /**
     * @param currencyString - the name of the currency.
     * @param creditsRewarded - the amount rewarded.
     */
    public void notifyEarningPushToUI(String currencyString, double creditsRewarded) {
        // The listener receives this single reward, not the running total; without a listener
        // nothing happens.
        Logger.debug(TAG, "notifyRewardPushToUI -> Notifying to all the observers when there is a reward push. currencyString: " + currencyString + ", creditsEArned: " + creditsRewarded);
        if(notificationEarningInterface != null) {
            notificationEarningInterface.onEarn(currencyString, creditsRewarded);
        }
    }

    /**
     * Always uses the bundled earnings sound and skips the zen-mode check and the text-tone
     * setting. Its in-call shortcut needs vibration on; with vibration off during a call, the
     * ringer-mode switch still runs and may play the sound.
     */
    public void playEarningSoundAndVibrate() {

        Uri uri = Uri.parse("android.resource://" +
                context.getPackageName() + "/" + R.raw.earnings_notification);
        Ringtone ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), uri);

        Vibrator vibrator = null;
        if (storageWrapper.enableVibrateOnNewMessage()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (staticCallNotification != null && vibrator != null) {
            vibrator.vibrate(VIBRATION_DURATION);
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (vibrator != null) {
                    vibrator.vibrate(VIBRATION_DURATION);
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (ringtone != null) {
                    ringtone.play();
                }
                if (vibrator != null) {
                    vibrator.vibrate(VIBRATION_DURATION);
                }
                break;
        }
    }

    /**
     * Posted without checking the notification setting. The text is "sender : " followed by the
     * push message, or by the content text when there is no push message, or by the image-received
     * string when the content text is empty. Example: sender "user1" with push "hey" gives "user1
     * : hey". With an image URL the picture loads first, and a failed or cancelled load posts
     * nothing.
     */
    @Override
    public void showNpConvoNotification(final Conversation conversation, final NpConvoMessage message, String senderName) {
        final Contact contact = message.getAuthor().getContact();
        final Persona persona = message.getAuthor().getPersona();
        final ContactMethod author = message.getAuthor();
        String prefix = senderName.concat(" : ");
        final String notificationText;
        if (TextUtils.isEmpty(message.getContent().getText())) {
            notificationText = prefix.concat(context.getResources().getString(R.string.notification_image_received));
        } else if (TextUtils.isEmpty(message.getPushMessage())) {
            notificationText = prefix.concat(message.getContent().getText());
        } else {
            notificationText = prefix.concat(message.getPushMessage());
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_stat_notify);
        builder.setContentTitle(TextUtil.getConversationTitle(conversation, context.getString(R.string.unknown_contact)));
        builder.setContentText(notificationText);
        builder.setLights(ContextCompat.getColor(context, R.color.color_primary), 1500, 1500);
        builder.setColor(ContextCompat.getColor(context, R.color.color_primary));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && storageWrapper.isHeadsUpEnabled()) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
        }
        builder.setVibrate(new long[0]);
        numMessages++;
        builder.setNumber(numMessages);

        final NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context);
        publicBuilder.setSmallIcon(R.drawable.ic_stat_notify);
        publicBuilder.setNumber(numMessages);
        publicBuilder.setContentTitle(TextUtil.getConversationTitle(conversation,
                context.getString(R.string.unknown_contact)));
        publicBuilder.setContentText(context.getString(R.string.lock_screen_notification_content_text));
        publicBuilder.setTicker(notificationText);

        Intent wearableIntent = new Intent(context, WearableService.class);
        if (conversation != null) {
            wearableIntent.putExtra(WearableService.CONVERSATION_ID, conversation.getId());
        }
        wearableIntent.putExtra(EXTRA_VOICE_REPLY, EXTRA_VOICE_REPLY);
        String conversationTitle = TextUtil.getConversationTitle(conversation, notificationText);

        PendingIntent mReplyPendingIntent =
                PendingIntent.getService(context,
                        0,
                        wearableIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        unreadConvBuilder = new NotificationCompat.CarExtender.UnreadConversation.Builder(conversationTitle);
        unreadConvBuilder.setReplyAction(mReplyPendingIntent, remoteInput)
                .setReadPendingIntent(mReplyPendingIntent)
                .setLatestTimestamp(System.currentTimeMillis());
        carExtender.setColor(context.getResources().getColor(2131689756));
        builder.setAutoCancel(true);
        builder.setDeleteIntent(buildDeleteIntent(NotificationHandler.MESSAGE_NOTIFICATION));
        builder.extend(carExtender.setUnreadConversation(unreadConvBuilder.build()));

        // Recorded in notifMessage but not in autoNotification, so this notification's car list
        // gets no messages.
        if (notifMessage != null && conversation != null) {
            if (notifMessage.containsKey(conversation.getId())) notifMessage.remove(conversation.getId());
            notifMessage.put(conversation.getId(), notificationText);
            new NotificationCompat.BigTextStyle();
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            // Without an image URL the avatar dispatch runs right away, and each branch returns so
            // only one loader posts.
            if (TextUtils.isEmpty(message.getImageUrl())) {
                if (contact != null) {
                    Logger.debug(TAG, "createImageMessageNotification -> contact != null");
                    loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                    return;
                }
                if (persona != null) {
                    Logger.debug(TAG, "createImageMessageNotification -> persona != null");
                    loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                    return;
                }
                if (author != null) {
                    Logger.debug(TAG, "createImageMessageNotification -> getAuthor() != null");
                    loadContactMethodAvatarForMessageNotification(message.getAuthor(), builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                    return;
                }
                Logger.debug(TAG, "createImageMessageNotification -> oh noes, contact == null && persona == null && getAuthor() == null");
                return;
            }
            imageLoaderService.getImageBitmapForNotification(message.getImageUrl(), "",
                    new ImageLoaderListener() {
                        @Override
                        public void onLoadComplete(Bitmap imageBitmap) {
                            // The picture is used only if it is at most 1 MiB; the avatar dispatch
                            // runs either way.
                            if (imageBitmap != null && getBitmapSize(imageBitmap)) {
                                bigPictureStyle.bigPicture(imageBitmap);
                                bigPictureStyle.setSummaryText(notificationText);
                                builder.setStyle(bigPictureStyle);
                            }
                            if (contact != null) {
                                loadContactAvatarForMessageNotification(contact, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (persona != null) {
                                loadPersonaAvatarForMessageNotification(persona, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            } else if (author != null) {
                                loadContactMethodAvatarForMessageNotification(author, builder, NotificationHandler.MESSAGE_NOTIFICATION, conversation.getId(), conversation, message);
                            }
                        }

                        @Override
                        public void onLoadStarted() {

                        }

                        @Override
                        public void onLoadProgress(int progress) {

                        }

                        @Override
                        public void onLoadFailed() {

                        }

                        @Override
                        public void onLoadCancelled() {

                        }
                    });
        }
    }

    /**
     * Told by the image loader and the disk cache how loading a notification's image ends.
     */
    public interface ImageNotificationCallback {

        void onSuccess(Bitmap bitmap);

        void onFailure();

        /**
         * The disk cache calls this after it has handed over an image it loaded.
         */
        default void notifyMultimediaCacheServiceCallback() {
        }
    }

    /**
     * Called by the image loader once a notification's image has arrived: the shared wearable and
     * car extenders drop the avatar they still carry, so it is not shown behind that image.
     */
    public void cleanNotificationAvatar(String notificationId) {
        // The id is only logged. Because the extenders are shared, later notifications carry no
        // wearable or car avatar until a loader sets one; builders keep their large icons.
        Logger.debug(TAG, "cleanNotificationAvatar() -> notificationId: " + notificationId);
        wearableExtender.setBackground(null);
        carExtender.setLargeIcon(null);
    }

    /**
     * Tearing down clears everything through clearAllNotifications, including the saved id
     * mapping.
     */
    @Override
    public void destroy() {
        clearAllNotifications();
    }

    /**
     * Returns this object, which implements both interfaces.
     */
    @Override
    public NotificationListener getNotificationListener() {
        return this;
    }
}
