/*
 * Stores the app's settings, flags, counters, cached payloads and per-persona data in Android
 * SharedPreferences behind the StorageWrapper interface. App-wide values live in one private file
 * opened in the constructor. Per-persona and per-user values live in separate files named after a
 * jid or user id, opened on first use and cached in preferencesMap. Maps, lists, sticker and
 * purchase data are kept as JSON strings through Gson or org.json and decoded with fallbacks to
 * empty maps or bundled raw resources. Many save helpers post their write to the main looper when
 * called from another thread. destroy empties the app-wide file but first reads a fixed set of
 * user settings and writes them back, leaving persona files untouched.
 */
package com.gartabex.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources.NotFoundException;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.neovisionaries.i18n.CountryCode;
import com.gartabex.android.R;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.billing.Order;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.mvno.MvnoService.SimCodeStatus;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.StickersEntitlement;
import com.gartabex.npi.Destroyable;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.JidUtil;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;
import com.gartabex.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorageImpl implements StorageWrapper, Destroyable
{

    private final static String TAG = StorageImpl.class.getSimpleName();

    /**
     * Name of the app-wide preferences file. The constructor opens it in private mode, and destroy
     * clears every key in it, keeping only the settings that destroy reads first and writes back.
     */
    private static final String APP_PREFS = "com.gartabex.storage.app_prefs";

    private static final String SETTING_COUNTRY_CODE = "pref_key_country_code";

    private static final String SETTING_GCM_TOKEN = "pref_key_gcm_token";

    private static final String SETTING_INVITE_PROMPT = "pref_key_invite_prompt";

    private static final String SETTING_SINGLE_TICKET_CHECK = "pref_key_single_ticket_check_on_off";

    private static final String SETTING_ENTITLEMENT_CHECK = "pref_key_entitlement_check_on_off";

    /**
     * One of the keys destroy carries over: it is read before the clear and saved again
     * afterwards, but only when non-empty.
     */
    private static final String SETTING_ADDRESS_BOOK_COUNTRY_CODE = "pref_key_address_book_country_code";

    private static final String SETTING_FORCE_EMPTY_PUSH_TOKEN = "pref_key_force_empty_push_token";

    private static final String SETTING_FORCE_INVALID_PUSH_TOKEN = "pref_key_force_invalid_push_token";

    private static final String SETTING_FORCE_BANNERS = "pref_key_force_banners";

    /**
     * Public, so visible outside this class. Holds the ordinal of a UrlHelper.Environments
     * constant, so reordering that enum changes which environment an already stored value selects.
     */
    public static final String SETTING_ENVIRONMENT = "pref_key_environment";

    /**
     * Read by getAppVersion and written by saveAppVersion(int). It is a different key from
     * APP_VERSION, which saveAppVersion() writes and isUpgrade compares against; the two never
     * share a value.
     */
    private static final String SETTING_APP_VERSION = "pref_key_app_version";

    private static final String SETTING_WEFI_ENABLED = "pref_key_wefi_enabled";

    private static final String SETTING_THEME = "pref_key_theme_check_on_off";

    private static final String PREFERENCES_FIND_FRIENDS = "com.gartabex.android.PREFERENCES_FIND_FRIENDS";

    private static final String SETTING_FIND_FRIENDS = "pref_key_find_friend";

    private static final String SETTING_RINGTONE = "pref_key_ringtone";

    /**
     * Separate from MVNO_SIM_STATUS_SIM_SERIAL: getSimSerial reads this key, while
     * getSimSatusSerialNumber reads the other one, so saving one does not change the other.
     */
    private static final String SETTING_SIM_SERIAL = "pref_key_sim_serial";

    private static final String SETTING_TEXT_TONE = "pref_key_text_tone";

    /**
     * Carried over by destroy, together with the vibrate, wake-screen, heads-up, ringtone, push
     * type, invite prompt, environment and fresh-install keys.
     */
    private static final String SETTING_ENABLE_NOTIFICATIONS = "pref_key_enable_notifications";

    private static final String SETTING_ENABLE_VIBRATE = "pref_key_enable_vibrate";

    private static final String SETTING_ENABLE_VIBRATE_RINGING = "pref_key_enable_vibrate_ringing";

    private static final String SETTING_ENABLE_WAKE_SCREEN = "pre_key_wake_screen";

    private static final String SETTING_IMSI = "pref_key_imsi";

    /**
     * Written by saveConfiguration right after SETTING_CONFIGURATION_CACHE, so it records when the
     * cached configuration was last stored.
     */
    private static final String SETTING_LAST_TIMESTAMP_CONFIGURATION = "com.gartabex.android.SETTING_LAST_TIMESTAMP_CONFIGURATION";

    private static final String IS_EMOJI_TRAY_ENABLED = "pref_key_is_emoji_tray_enabled";

    private static final String IS_EMOJI_REPLACEMENT_ENABLED = "pref_key_is_emoji_replacement_enabled";

    private static final String IS_IMOJI_WELCOME_MESSAGE_VIEWED = "pref_key_is_imoji_welcome_message_viewed";

    /**
     * Kept in each persona's own preferences file rather than in APP_PREFS, so destroy's clear
     * does not remove ticket-granting tickets.
     */
    private static final String TICKET_GRANTING = "com.gartabex.android.ticket_granting";

    /**
     * Also a per-persona key. setTicket writes it and then notifies the listeners; getTicket and
     * getSsoTicket read it back.
     */
    private static final String TICKET_SERVICE = "com.gartabex.android.ticket_service";

    /**
     * Holds a JSON object that maps a PSTN number to a Boolean flag; empty or missing means no
     * flags have been saved.
     */
    private static final String ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST = "pref_key_accept_unsuppported_pstn_banner_list";

    /**
     * Holds a JSON object that maps a group identifier to a list of user identifier strings,
     * rewritten as a whole on every change.
     */
    private static final String GROUP_UNSUPPORTED_PSTN_LIST = "pref_key_group_unsupported_pstn_list";

    /**
     * JSON object of conversation id to an accept counter. The two reset methods remove an id from
     * both this map and the declined map before counting again.
     */
    private static final String SETTING_ACCEPT_INVITES_CONVOS = "pref_key_accept_invited_convos";

    private static final String SETTING_DECLINED_INVITES_CONVOS = "pref_key_declined_invited_convos";

    private static final String SETTING_EMERGENCY_OPT_IN = "pre_key_emergency_opt_in";

    /**
     * The preferences manager for the application.
     */
    private SharedPreferences preferences;

    /**
     * A hash map to track Shared Preferences foreach loggedIn User
     */
    private Map<String, SharedPreferences> preferencesMap;

    /**
     * The context needed to interact with android for the access of preferences.
     */
    private Context context;

    /**
     * Shared default instance used by the purchase methods. Other methods build a new default Gson
     * per call, which encodes and decodes the same way.
     */
    final Gson gson = new Gson();

    /**
     * Storage update notifier
     */
    private List<StorageListener> listeners;

    /**
     * Handler on the main looper, used for writes requested from other threads.
     */
    private final Handler uiHandler;

    /*
     * switch to turn on/off tooltip on the stickertray
     */
    private static final String VISITING_STICKER_TRAY_FIRST_TIME = "com.gartabex.android.VISITING_STICKER_TRAY_FIRST_TIME";

    /**
     * Boolean value for checking if the application has been visited for the first time
     **/
    private static final String APP_FIRST_SESSION = "com.gartabex.android.APP_FIRST_SESSION";

    /**
     * Boolean value for the quick reply setting
     **/
    private static final String SETTING_ENABLE_QUICK_REPLY = "pref_key_enable_quick_reply";

    private static final String VISITING_STICKER_STORE_FIRST_TIME = "com.gartabex.android.VISITING_STICKER_STORE_FIRST_TIME";

    private static final String VISITING_CALL_LOG_FIRST_TIME = "com.gartabex.android.VISITING_CALL_LOG_FIRST_TIME";

    /**
     * The device ID of the application.
     */
    private static final String PERSONA_DEVICE_ID = "com.gartabex.android.DEVICE_ID_PERSONA";

    /**
     * Per-persona key, stored in the persona's file. It is written by saveEntitlementTranslations
     * and read by getEntitlementTranslations, which returns null until then.
     */
    private static final String PERSONA_PRODUCT_TRANSLATIONS = "com.gartabex.android.PERSONA_PRODUCT_TRANSLATIONS";

    /**
     * Per-persona key holding a JSON array of query strings, newest first, as maintained by
     * addGifSearchHistory.
     */
    private static final String SAVED_GIF_SEARCHES = "com.gartabex.android.SAVED_GIF_SEARCHES";

    private static final String LOGOUT_NOTIFICAITON = "com.gartabex.android.LOGOUT_NOTIFICAITON";

    private static final String AD_SUPPORTED_SHOWN = "com.gartabex.android.AD_SUPPORTED_SHOWN";

    /**
     * Counter raised by increaseSuccessfulCall and set back to 0 by resetSuccessfulCalls; it reads
     * as 0 when never written.
     */
    private static final String SUCCESSFUL_CALLS = "com.gartabex.android.SUCCESSFUL_CALLS";

    private static final String SUCCESSFUL_MESSAGES = "com.gartabex.android.SUCCESSFUL_MESSAGES";

    private static final String HAS_SEEN_NO_BALANCE_INFORMATION_ONCE = "com.gartabex.android.HAS_SEEN_NO_BALANCE_INFORMATION_ONCE";

    private static final String HAS_OPT_IN_MAKE_IT_FREE = "com.gartabex.android.HAS_OPT_IN_MAKE_IT_FREE";

    private static final String RATE_US_SHOWED = "com.gartabex.android.RATE_US_SHOWED";

    private static final String RATE_US_TIMESTAMP = "com.gartabex.android.RATE_US_TIMESTAMP";

    //to provide information about AppUpdate
    private static final String APP_VERSION = "com.gartabex.android.APP_VERSION";

    private static final String IS_MESSAGE_SIGNATURE_ENABLED = "com.gartabex.android.IS_MESSAGE_SIGNATURE_ENABLED";

    private static final String MESSAGE_SIGNATURE_TEXT_PREF_KEY = "pref_key_message_signature_text";

    /**
     * Carried over by destroy, so the flag survives a logout wipe of the app-wide file.
     */
    private static final String FRESH_INSTALL_NOTIFICATION = "com.gartabex.android.FRESH_INSTALL_NOTIFICATION";

    // Tab Badge count
    private static final String TAB_BADGE_COUNT = "com.gartabex.android.TAB_BADGE_COUNT";

    /**
     * Per-persona key: each persona has its own asked-to-find-friends flag, false until set.
     */
    private static final String PREFERENCES_ASKED_FOR_FIND_FRIENDS = "com.gartabex.android.PREFERENCES_ASKED_FIND_FRIENDS";

    private static final String FREQUENT_CONTACTED = "com.gartabex.android.FREQUENT_CONTACTED";

    private static final String USER_CALL_CONNECTED_TIME = "com.gartabex.android.USER_CALL_CONNECTED_TIME";

    private static final String EMOJI_TONES_VISIBLE = "com.gartabex.android.EMOJI_TONES_VISIBLE";

    private static final String EMOJITONE_TUTORIAL_SHOWN = "com.gartabex.android.EMOJITONE_TUTORIAL_SHOWN";

    private static final String CONTACTS_MATCHING_DONE = "com.gartabex.android.CONTACTS_MATCHING_DONE";

    private static final String CONTACTS_MATCHING_TIMESTAMP = "com.gartabex.android.CONTACTS_MATCHING_TIMESTAMP";

    private static final String PRODUCTS_LOADED_TIMESTAMP = "com.gartabex.android.PRODUCTS_LOADED_TIMESTAMP";

    /**
     * Stored in the user's file, which is opened through the same cache with the user id as its
     * name. It holds a JSON map of String to Order.
     */
    private static final String FAILED_PURCHASES = "com.gartabex.android.FAILED_PURCHASES";

    private static final String FAILED_PURCHASE_REGISTRATIONS = "com.gartabex.android.FAILED_PURCHASE_REGISTRATIONS";

    private static final String BYPASS_LOCK_SCREEN = "com.gartabex.android.BYPASS_LOCK_SCREEN";

    /**
     * Holds the jid of the persona last passed to saveLastLoggedInPersonaIdentifier. getSsoTicket
     * uses it to choose which persona file to read. destroy does not carry it over.
     */
    private static final String LAST_LOGGED_IN_PERSONA_IDENTIFIER = "com.gartabex.android.LAST_LOGGED_IN_PERSONA_IDENTIFIER";

    private static final String HEADS_UP_ENABLED = "com.gartabex.android.HEADS_UP_ENABLED";

    private static final String SETTING_LASTKNOWN_LOCATION_LONGITUDE = "com.gartabex.android.LASTKNOWN_LOCATION_LONGITUDE";

    private static final String SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING = "com.gartabex.android.LASTKNOWN_LOCATION_LONGITUDE_STRING";

    private static final String SETTING_LASTKNOWN_LOCATION_ALTITUDE = "com.gartabex.android.LASTKNOWN_LOCATION_ALTITUDE";

    private static final String SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING = "com.gartabex.android.LASTKNOWN_LOCATION_ALTITUDE_STRING";

    private static final String SETTING_LASTKNOWN_LOCATION_TIMESTAMP = "com.gartabex.android.LASTKNOWN_LOCATION_TIMESTAMP";

    private static final String SETTING_LASTKNOWN_LOCATION_PROVIDER = "com.gartabex.android.LASTKNOWN_LOCATION_PROVIDER";

    private static final String MIGRATION_IS_USER_MIGRATED = "com.gartabex.android.IS_USER_MIGRATED";

    private static final String MY_STICKER_DETAILS = "com.gartabex.android.MY_STICKER_DETAILS";

    private static final String GIF_HAS_BEEN_OPT_IN = "com.gartabex.android.GIF_HAS_BEEN_OPT_IN";

    private static final String HAS_CALL_LOGS = "com.gartabex.android.HAS_CALL_LOGS";

    private static final String HAS_MESSAGES = "com.gartabex.android.HAS_MESSAGES";

    private static final String HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK = "com.gartabex.android.HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK";

    private static final String HAS_QUERIED_HISTORY_FROM_NETWORK = "com.gartabex.android.HAS_QUERIED_HISTORY_FROM_NETWORK";

    /**
     * Holds the configuration string cached by saveConfiguration; getSavedConfiguration returns
     * null while it is absent.
     */
    private static final String SETTING_CONFIGURATION_CACHE = "com.gartabex.android.SETTING_CONFIGURATION_CACHE";

    private static final String EMOJITONES_TIMESTAMP = "com.gartabex.android.EMOJITONES_TIMESTAMP";

    private static final String EMOJITONES_RAW_DATA = "com.gartabex.android.EMOJITONES_RAW_DATA";

    private static final String EMOJITONES_ETAG = "com.gartabex.android.EMOJITONES_ETAG";

    /**
     * JSON object of string keys to integers. savePushNotificationsMapping writes it with
     * org.json, and getPushNotificationsMapping reads it back.
     */
    private static final String NOTIFICATIONS_QUEUE = "com.gartabex.android.NOTIFICATIONS_QUEUE";

    /**
     * Carried over by destroy, which reads it and writes it back even when it only held the
     * default.
     */
    private static final String USER_DEVICE_PUSHTYPE = "com.gartabex.android.USER_DEVICE_PUSHTYPE";

    /**
     * Holds a SimCodeStatus ordinal. Integer.MIN_VALUE is the unset marker that getSimStatus maps
     * to UNKNOWN.
     */
    private static final String MVNO_SIM_STATUS = "com.gartabex.android.MVNO_SIM_STATUS";

    private static final String MVNO_SIM_STATUS_SIM_SERIAL = "com.gartabex.android.MVNO_SIM_STATUS_SIM_SERIAL";

    private static final String MVNO_SIM_STATUS_TIMESTAMP = "com.gartabex.android.MVNO_SIM_STATUS_TIMESTAMP";

    private static final String MVNO_DATA_BALANCE = "com.gartabex.android.MVNO_DATA_BALANCE";

    private static final String MVNO_DATA_BALANCE_TIMESTAMP = "com.gartabex.android.MVNO_DATA_BALANCE_TIMESTAMP";

    /**
     * Per-persona key, used by the last-history-query getter and setter against the persona's own
     * file.
     */
    private static final String KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP = "KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP";

    private static final String KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP = "KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP";

    private static final String HAS_APP_TO_GROUP = "com.gartabex.android.HAS_APP_TO_GROUP";

    private static final String HAS_APP_TO_APP = "com.gartabex.android.HAS_APP_TO_APP";

    private static final String KEY_LIFE_LINE_FORM_SUBMITTED = "life_line_form_submitted";

    private static final String SETTING_FAB_COLOR = "pref_key_fab_color";

    private static final String TOP_UP_STREAK = "top_up_streak";

    private static final String TOP_UP_TIMESTAMP = "top_up_timestamp";

    private static final String FIRST_TIME_STICKER_PREVIEW = "com.gartabex.android.FIRST_TIME_STICKER_PREVIEW";

    private static final String STICKERS_TIMESTAMP = "com.gartabex.android.STICKERS_TIMESTAMP";

    private static final String SERVERS_SAVED = "com.gartabex.android.SERVER";

    private static final String IS_SMS_BEACON_SENT = "appboy_key_is_sms_beacon_sent";

    private static final String IS_APP_TO_APP_BEACON_SENT = "appboy_key_is_app_to_app_beacon_sent";

    private static final String CURRENT_SIM_STATE = "appboy_key_current_sim_state";

    private static final String CURRENT_PHONE_TYPE = "appboy_key_current_phone_type";

    private static final String CURRENT_MVNO_STATUS = "appboy_key_current_mvno_status";

    private static final String HAS_VERIFIED_EMAIL = "appboy_key_has_verified_email";

    private static final String HAS_VERIFIED_PHONE = "appboy_key_has_verified_phone";

    private static final String CURRENT_USER_TPTN_NUMBER = "appboy_key_current_user_tptn_number";

    /**
     * Holds the long bits of a double, written through saveDoubleValue and decoded by
     * getDoubleValue.
     */
    private static final String CURRENT_USER_TPTN_COUNT = "appboy_key_current_user_tptn_count";

    private static final String CURRENT_NETWORK_OPERATOR = "appboy_key_current_network_operator";

    private static final String HAS_AD_FREE = "appboy_key_has_ad_free";

    private static final String IS_STICKER_PREVIEW_ENABLED = "com.gartabex.android.IS_STICKER_PREVIEW_ENABLED";

    private static final String GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED = "com.gartabex.android.GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED";

    /**
     * Opens only the app-wide file here; persona and user files are opened later on demand. The
     * handler is bound to the main looper whichever thread builds this object, so every posted
     * write runs on the main thread.
     */
    public StorageImpl(final Context context)
    {
        this.context = context;
        this.preferences = this.context
                .getSharedPreferences(APP_PREFS, 0); // private mode
        // Plain HashMap. getPersonaPreferences guards each access with synchronized on this map.
        this.preferencesMap = new HashMap<>();
        // Plain ArrayList with no locking. register, unregister and reportTicketUpdater all touch
        // it directly.
        this.listeners = new ArrayList<>();
        this.uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID. When that is null or empty it falls back to a random
     * UUID string, which differs on every call, so getDeviceId stores the result to keep it
     * stable.
     */
    private String createNewDeviceId()
    {
        String id = Settings.Secure.getString(this.context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id))
        {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Derives the persona's jid through JidUtil and delegates to the jid-keyed cache, so a Persona
     * and its jid string reach the same file.
     */
    private SharedPreferences getPersonaPreferences(final Persona persona) {
        return getPersonaPreferences(JidUtil.getJid(persona.getJidContactMethod()));
    }

    /**
     * Each persona has its own preferences file named after its jid. The file is opened once and
     * cached in preferencesMap, a plain HashMap accessed under its own lock. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPersonaPreferences(final String jid) {
        synchronized (this.preferencesMap) {
            SharedPreferences personaPreferences = this.preferencesMap.get(jid);
            // The first request for a jid opens its file and caches the instance; later requests
            // from any thread reuse that same instance.
            if (personaPreferences == null) {
                personaPreferences = this.context.getSharedPreferences(jid, 0);
                this.preferencesMap.put(jid, personaPreferences);
            }
            return personaPreferences;
        }
    }

    /**
     * User preferences go through the same cache, with the user id used as the file name.
     */
    private SharedPreferences getUserPreferences(final User user) {
        return getPersonaPreferences(user.getUserId());
    }

    /**
     * Reads the persona's saved list and, if the query is not already there, inserts it at index 0
     * so the list stays newest first. A repeated query is neither added again nor moved. Example:
     * [b, a] plus c gives [c, b, a]; adding a again leaves it unchanged. The write goes straight
     * to the persona file from the calling thread.
     */
    @Override
    public void addGifSearchHistory(Persona persona, String queryText) {
        ArrayList<String> currentSearches = getGifSearchHistory(persona);
        SharedPreferences personaPreferences = getPersonaPreferences(persona);
        if (!currentSearches.contains(queryText)) {
            currentSearches.add(0, queryText);

            Gson gson = new Gson();
            String json = gson.toJson(currentSearches);

            personaPreferences
                    .edit()
                    .putString(SAVED_GIF_SEARCHES, json)
                    .apply();
        }
    }

    /**
     * Replaces any list already stored for groupIdentifier with the given list, then encodes the
     * whole map again. Other groups in the map are kept as read.
     */
    @Override
    public void addGroupUnsupportedPSTNList(String groupIdentifier, List<String> unsupportedUserIdentifiers) {
        HashMap<String, List<String>> hashMap = getGroupUnsupportedPSTNList();
        hashMap.put(groupIdentifier, unsupportedUserIdentifiers);
        Logger.debug(TAG, "addGroupUnsupportedPSTNList, groupUnsupportedPSTNList: " + hashMap);
        saveStringValue(GROUP_UNSUPPORTED_PSTN_LIST, new Gson().toJson(hashMap));
    }

    /**
     * Defaults to true when the key has never been written, and the key is not carried over by
     * destroy.
     */
    @Override
    public boolean areEntitlementChecksEnabled()
    {
        return this.preferences.getBoolean(SETTING_ENTITLEMENT_CHECK, true);
    }

    /**
     * Empties the app-wide file while keeping a fixed set of user settings. Each value is read
     * before clear() because clear() empties the in-memory map at once, so reads afterwards would
     * only return defaults. Per-persona and per-user files, which hold tickets, device ids and
     * purchase data, are not touched here.
     */
    @Override
    public void destroy()
    {
        if (this.preferences != null)
        {
            final UrlHelper.Environments env = getEnvironment();
            final boolean isNotificationsEnabled = this.enableNotifications();
            final boolean isHeadsUpEnabled = this.isHeadsUpEnabled();
            final boolean isVibrateOn = this.enableVibrateOnNewMessage();
            final boolean isWakeScreenOn = this.enableWakeScreen();
            final boolean isVibrateOnRingingOn = this.enableVibrateOnRinging();
            final String setRing = this.getRingtone();
            final int pushType = this.getPushType();
            final String abCountry = this.getAddressBookCountryCode();
            final boolean showInvitePrompt = this.enabledInvitePrompt();
            final boolean showedLogoutFreshInstallCleanNotification = this.isFreshInstallNotificationShowed();

            // apply() updates the in-memory map at once and writes to disk later. The direct saves
            // below therefore land on the emptied map in order. Setters that go through
            // saveBooleanValue or saveIntegerValue are posted to the main thread when destroy runs
            // elsewhere, so those restored values appear only once the main looper runs them.
            this.preferences
                    .edit()
                    .clear()
                    .apply();

            this.saveEnvironment(env);
            this.saveEnableNotifications(isNotificationsEnabled);
            this.setHeadsUpEnabled(isHeadsUpEnabled);
            this.saveEnableVibrateOnNewMessage(isVibrateOn);
            this.saveEnableWakeScreen(isWakeScreenOn);
            this.saveEnableVibrateOnRinging(isVibrateOnRingingOn);


            // Ringtone and address-book country are written back only when non-empty. getRingtone
            // returns its bundled default when unset, so after destroy that default is stored as
            // an explicit value.
            if (setRing != null && !TextUtils.isEmpty(setRing)) {
                this.saveRingtone(setRing);
            }
            this.saveInvitePrompt(showInvitePrompt);
            if (abCountry != null && !TextUtils.isEmpty(abCountry)) {
                this.saveAddressBookCountryCode(abCountry);
            }
            // The push type is written back even when it was only the unset default of 2, which
            // turns that default into a stored value.
            this.setPushType(pushType);
            this.setFrehInstallNotificationShowed(showedLogoutFreshInstallCleanNotification);
        }
    }

    @Override
    public void enableEmojiRepalcement(final boolean enabled)
    {
        saveBooleanValue(IS_EMOJI_REPLACEMENT_ENABLED, enabled);
    }

    @Override
    public void enableForceEmptyPushToken(final boolean enabled)
    {
        saveBooleanValue(SETTING_FORCE_EMPTY_PUSH_TOKEN, enabled);
    }

    @Override
    public void enableForceInvalidPushToken(final boolean enabled)
    {
        saveBooleanValue(SETTING_FORCE_INVALID_PUSH_TOKEN, enabled);
    }


    /**
     * Saves whether the frequently contacted entries are enabled.
     *
     * @param enabled
     */
    @Override
    public void enableFrequentContacted(final boolean enabled)
    {
        saveBooleanValue(FREQUENT_CONTACTED, enabled);
    }


    /**
     * Determines whether the notification for a new message should be enable by default or not.
     *
     * @return {@code true} if the notification should be enable or enabled, else {@code false}.
     */
    @Override
    public boolean enableNotifications()
    {
        return this.preferences.getBoolean(SETTING_ENABLE_NOTIFICATIONS, true);
    }

    @Override
    public boolean enableQuickReply()
    {
        return this.preferences.getBoolean(SETTING_ENABLE_QUICK_REPLY, true);
    }

    @Override
    public void enableStickerPreview(boolean applySettings)
    {
        saveBooleanValue(IS_STICKER_PREVIEW_ENABLED, applySettings);
    }

    /**
     * Determines whether the vibration for a new message should be enable by default or not.
     *
     * @return {@code true} if the vibration is enable, else {@code false}.
     */
    @Override
    public boolean enableVibrateOnNewMessage()
    {
        return this.preferences.getBoolean(SETTING_ENABLE_VIBRATE, true);
    }

    /**
     * Determines whether the device should vibrate while ringing.
     *
     * @return {@code true} if the vibration while ringing is enabled, else {@code false}.
     */
    @Override
    public boolean enableVibrateOnRinging()
    {
        return this.getBooleanValue(SETTING_ENABLE_VIBRATE_RINGING, true);
    }

    /**
     * Unlike the other notification toggles read here, this one defaults to false when the key is
     * absent.
     */
    @Override
    public boolean enableWakeScreen() {
        return preferences.getBoolean(SETTING_ENABLE_WAKE_SCREEN, false);
    }

    /**
     * Determines whether the invitation prompt should be show.
     *
     * @return {@code true} if the invitation prompt is enabled, else {@code false}.
     */
    @Override
    public boolean enabledInvitePrompt() {
        return this.getBooleanValue(SETTING_INVITE_PROMPT, true);
    }

    /**
     * Returns the conversation identifiers with the number of times the invite banner was accepted.
     *
     * @return HashMap<String,Integer>	conversation identifiers and their accept counters.
     */
    @Override
    public HashMap<String, Integer> getAcceptInviteBannerList() {
        HashMap<String, Integer> decodedList = new HashMap<String, Integer>();
        String decodedString = getStringValue(SETTING_ACCEPT_INVITES_CONVOS);
        // A null or empty string means nothing has been stored yet and yields an empty, writable
        // map. Otherwise Gson rebuilds the map through a TypeToken, so the values come back as
        // Integer rather than the Double that an untyped parse would give.
        if (TextUtils.isEmpty(decodedString)) {
            return decodedList;
        } else {
            Type hashMapType = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            decodedList = new Gson().fromJson(decodedString,
                    hashMapType);
            return decodedList;
        }
    }

    /**
     * get the map of accepted unsupported PSTN banners
     */
    @Override
    public HashMap<String, Boolean> getAcceptUnsupportedPSTNBannerList() {
        HashMap<String, Boolean> decodedList = new HashMap<String, Boolean>();
        String decodedString = getStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST);
        if (TextUtils.isEmpty(decodedString)) {
            return decodedList;
        } else {
            Type hashMapType = new TypeToken<HashMap<String, Boolean>>() {
            }.getType();
            // The JSON is parsed once for the debug log and again for the result, so malformed
            // stored JSON throws from the log line, before the assignment.
            Logger.debug(TAG, "getAcceptUnsupportedPSTNBannerList() new Gson().fromJson(stringValue, hashMapType): " + new Gson().fromJson(decodedString, hashMapType));
            decodedList = new Gson().fromJson(decodedString, hashMapType);
            return decodedList;
        }
    }


    /**
     * Gets the address book country code saved in the {@link SharedPreferences}.
     *
     * @return The address book country code.
     */
    @Override
    public String getAddressBookCountryCode()
    {
        // Without a context the fallback is the literal US. With a context it is the country of
        // the current configuration's locale, which can be an empty string when the locale names
        // no country.
        if (this.context == null) {
            return this.preferences.getString(SETTING_ADDRESS_BOOK_COUNTRY_CODE, "US");
        }
        return this.preferences.getString(SETTING_ADDRESS_BOOK_COUNTRY_CODE, this.context.getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Get the app package version.
     */
    @Override
    public String getAppPackageVersion() {

        final String gartaBexVersion = GeneralUtil.getAppVersionName(this.context);
        // Joins the version name to the version code with its first three characters cut off.
        // Example: name 4.1 and code 1230045 give 0045, so the result is 4.1.0045. A version code
        // with fewer than three characters makes substring throw StringIndexOutOfBoundsException.
        final String androidVersion = String.valueOf(GeneralUtil.getAppVersion(this.context)).substring(3);
        return gartaBexVersion + "." + androidVersion;
    }

    /**
     * Gets the app package version saved in the {@link SharedPreferences}.
     *
     * @return The app package version.
     */
    @Override
    public int getAppVersion() {
        // Integer.MIN_VALUE means saveAppVersion(int) has never been called.
        return getIntegerValue(SETTING_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Gets a boolean value saved in the {@link SharedPreferences}.
     *
     * @return The saved value, or the default value if none is saved.
     */
    @Override
    public boolean getBooleanValue(String identifier, final boolean defaultValue)
    {
        return this.preferences.getBoolean(identifier, defaultValue);
    }

    /**
     * Gets the configuration of gartaBex API from the application bundle.
     *
     * @return the configuration of gartabex-api, or an empty string if it can't be read.
     */
    @Override
    public String getBundleConfiguration()
    {
        // Joins the raw resource line by line with no separators, so line breaks are dropped. A
        // read failure, an OutOfMemoryError or a missing resource ends the loop, and whatever was
        // read so far is returned, possibly an empty string.
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        if (this.context != null && this.context.getResources() != null) {
            try {
                final InputStream configurationInputStream =
                        this.context.getResources().openRawResource(R.raw.busyconfig);
                if (configurationInputStream == null) {
                    return builder.toString();
                }
                reader = new BufferedReader(new InputStreamReader(
                        configurationInputStream));
                String currentLine = null;
                while ((currentLine = reader.readLine()) != null) {
                    builder.append(currentLine);
                }
            } catch (final IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> "
                            + e.toString());
                }
            } catch (final OutOfMemoryError ooM) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> "
                            + ooM.toString());
                }
            } catch (final NotFoundException ex) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> "
                            + ex.toString());
                }
            } finally {
                // Closing the BufferedReader also closes the InputStreamReader and the resource
                // stream it wraps.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return builder.toString();
    }

    @Override
    public StickersEntitlement getCachedStickers() {
        // The packs saveStickers stored, else the bundled list.
        if (getStringValue("stickers") != null) {
            // Reads the saved string a second time for parsing. This branch has no try, so a
            // stored value that is not valid StickersEntitlement JSON throws from here instead of
            // falling back to the bundle.
            return new Gson().fromJson(getStringValue("stickers"), StickersEntitlement.class);
        }
        // Fallback path: loads the bundled sticker list from raw resources with the same read loop
        // as getBundleConfiguration.
        final StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        if (this.context != null && this.context.getResources() != null) {
            try {
                final InputStream configurationInputStream =
                        this.context.getResources().openRawResource(R.raw.stickers);
                if (configurationInputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(
                            configurationInputStream));
                    String currentLine = null;
                    while ((currentLine = reader.readLine()) != null) {
                        builder.append(currentLine);
                    }
                }
            } catch (final IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> "
                            + e.toString());
                }
            } catch (final OutOfMemoryError ooM) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> "
                            + ooM.toString());
                }
            } catch (final NotFoundException ex) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> "
                            + ex.toString());
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Parse failures are logged and give null. An empty builder, left when the resource could
        // not be read, also gives null, because Gson returns null for empty input.
        StickersEntitlement ret = null;
        try {
            ret = new Gson().fromJson(builder.toString(), StickersEntitlement.class);
        } catch (Exception ex) {
            Logger.error(TAG, ex);
        }
        return ret;
    }

    @Override
    public long getCallConnectedTime()
    {
        // Returns -1 when no connected time has been saved since the file was last cleared.
        return getLongValue(USER_CALL_CONNECTED_TIME, -1);
    }

    /**
     * Gets the country code of the logged in user, else of the SIM card, else "US".
     *
     * @return The country code.
     */
    @Override
    public CountryCode getCountryCode(final UserService userService)
    {
        // Order of preference: the logged-in user's country, then the SIM country, then US. The
        // user's country is passed on unchanged, so it must match an enum constant name exactly,
        // while the SIM value is already uppercased. Example: SIM iso de becomes DE and maps to
        // CountryCode.DE; an unknown string such as XX falls back to US in the catch.
        String countryCode = "US";
        if (userService!=null && userService.isLoggedIn() && !Util.isEmpty(userService.getLoggedInUser().getCountry()))
        {
            countryCode = userService.getLoggedInUser().getCountry();
        }
        else if (!Util.isEmpty(getCountryCodeFromSim()))
        {
            countryCode = getCountryCodeFromSim();
        }

        try {
            return CountryCode.valueOf(countryCode);
        } catch (final Exception e) {
            Logger.error(TAG, e);
            return CountryCode.valueOf("US");
        }
    }
    /**
     * Get the country code from the device SIM card.
     *
     * @return The country code.
     */
    public String getCountryCodeFromSim()
    {
        // Returns an empty string when there is no context, no TelephonyManager or no SIM country,
        // so callers test for emptiness rather than null.
        String countryCode = "";
        if (this.context != null)
        {
            final TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            if ( tm != null && !TextUtils.isEmpty(tm.getSimCountryIso())) {
                countryCode = tm.getSimCountryIso().toUpperCase();
            }
        }
        return countryCode;
    }

    @Override
    public int getCurrentAdFreeStatus() {
        // -1 marks a value never saved; any other value is whatever saveCurrentAdFreeStatus last
        // stored.
        return getIntegerValue(HAS_AD_FREE, -1);
    }

    @Override
    public String getCurrentFABColor() {
        // The default comes from a string resource, so the context must be non-null here.
        // getAddressBookCountryCode, by contrast, checks for a null context.
        return preferences.getString(SETTING_FAB_COLOR, context.getResources().getString(R.string.fab_color_key_magenta));
    }

    @Override
    public String getCurrentMvnoStatus() {
        return getStringValue(CURRENT_MVNO_STATUS, "");
    }

    @Override
    public String getCurrentNetworkOperator() {
        return getStringValue(CURRENT_NETWORK_OPERATOR, "");
    }

    @Override
    public int getCurrentPhoneType() {
        // -1 when saveCurrentPhoneType has never run; the same marker is used by
        // getCurrentSimState just below.
        return getIntegerValue(CURRENT_PHONE_TYPE, -1);
    }

    @Override
    public int getCurrentSimState() {
        return getIntegerValue(CURRENT_SIM_STATE, -1);
    }

    @Override
    public String getCurrentTheme()
    {
        return this.preferences.getString(SETTING_THEME, context.getResources().getString(R.string.default_theme));
    }

    @Override
    public double getCurrentTptnChangeCounter() {
        // The default is passed as raw long bits. -1 has every bit set, which decodes to NaN, so
        // an unset counter reads back as NaN and not as -1.
        return getDoubleValue(CURRENT_USER_TPTN_COUNT, -1);
    }

    @Override
    public String getCurrentUserTptnNumber() {
        return getStringValue(CURRENT_USER_TPTN_NUMBER);
    }

    @Override
    public int getDataBalance() {
        // Returns 0 when no balance has been saved, which looks the same as a stored zero;
        // getTimeStampDataBalance gives the time of the fetch.
        return getIntegerValue(MVNO_DATA_BALANCE, 0);
    }

    /**
     * Returns the conversation identifiers with the number of times the invite banner was declined.
     *
     * @return HashMap<String,Integer>	conversation identifiers and their decline counters.
     */
    @Override
    public HashMap<String, Integer> getDeclinedInviteBannerList() {
        HashMap<String, Integer> decodedList = new HashMap<String, Integer>();
        String decodedString = getStringValue(SETTING_DECLINED_INVITES_CONVOS);
        // Same decoding rule as getAcceptInviteBannerList: empty means a new empty map, otherwise
        // an Integer-valued map is decoded from the declined-counter key.
        if (TextUtils.isEmpty(decodedString)) {
            return decodedList;
        } else {
            Type hashMapType = new TypeToken<HashMap<String, Integer>>() {
            }.getType();
            decodedList = new Gson().fromJson(decodedString,
                    hashMapType);
            return decodedList;
        }
    }

    @Override
    public String getDeviceId(final Persona persona) {
        // The id is created on the first request for each persona and stored in that persona's
        // file. Later calls, and later sessions, return the same value until that file is cleared.
        final SharedPreferences preferences = getPersonaPreferences(persona);
        String newId = preferences.getString(PERSONA_DEVICE_ID, "");
        if (TextUtils.isEmpty(newId)) {
            newId = createNewDeviceId();
            preferences.edit().putString(PERSONA_DEVICE_ID, newId).apply();
        }
        return newId;
    }

    @Override
    public String getDeviceModel()
    {
        // Build.MODEL, or a fixed placeholder text when the platform reports it as empty.
        String text = Build.MODEL;
        if (TextUtils.isEmpty(text))
        {
            text = "UNKNOWN MODEL";
        }
        return text;
    }

    /**
     * Gets a double value saved as long bits in the {@link SharedPreferences}.
     *
     * @return The saved value, or the default bits as a double if none is saved.
     */
    @Override
    public double getDoubleValue(String identifier, long defaultValue)
    {
        // The default is given as raw long bits, not as a double. Example: a default of 0 reads as
        // 0.0, while -1, with every bit set, reads as NaN.
        return Double.longBitsToDouble(this.preferences.getLong(identifier, defaultValue));
    }

    //This method will return emoji rules
    @Override
    public HashMap<String, ArrayList<String>> getEmojiRules(){

        // Reads the emoji rules raw resource with the same loop as getBundleConfiguration, then
        // flattens the parsed JSON into a map of key to string list.
        final StringBuilder builder = new StringBuilder();

        BufferedReader reader = null;

        if (this.context != null && this.context.getResources()!=null) {

            try {
                final InputStream configurationInputStream =
                        this.context.getResources().openRawResource(R.raw.emojirules);

                // if the resource can't be resolved, the rules stay empty
                if (configurationInputStream != null) {

                    reader = new BufferedReader(new InputStreamReader(
                            configurationInputStream));

                    String currentLine = null;
                    while ((currentLine = reader.readLine()) != null) {

                        builder.append(currentLine);
                    }
                }
            } catch (final IOException e) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "IO Exception -> " + e.toString());
                }
            } catch (final OutOfMemoryError ooM) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> " + ooM.toString());
                }
            } catch (final NotFoundException ex) {
                if (GeneralUtil.shouldOverrideDebug) {
                    Logger.debug(TAG, "OOM Exception -> " + ex.toString());
                }
            } finally {
                // close the reader
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        HashMap<String, ArrayList<String>> finalHashMap = new HashMap<>();

        final Gson gson = new Gson();
        Object emojisRules = null;
        try {
            // Parsing into Object makes Gson return a LinkedTreeMap for a JSON object, a List for
            // an array and a Double for a number. Only the map case is handled below; any other
            // shape leaves the result empty.
            emojisRules = gson.fromJson(builder.toString(), Object.class);
            Logger.debug(TAG, "emojisRules "+emojisRules);
        } catch (Exception ex)
        {
            Logger.error(TAG, ex);
        }

        // Only the first top-level value is used, and it must itself be an object. Example:
        // {"r":{"a":["x"],"b":["y","z"]}} gives a to [x] and b to [y, z]. An empty top-level
        // object makes iterator().next() throw NoSuchElementException, and a first value that is
        // not an object throws ClassCastException; neither is caught here.
        if ( emojisRules instanceof LinkedTreeMap)
        {
            LinkedTreeMap treeMap = (LinkedTreeMap) emojisRules;
            Collection<?> listCollection = treeMap.values();
            LinkedTreeMap linkedTreeMap =  (LinkedTreeMap)listCollection.iterator().next();
            Logger.debug(TAG, "Actual Map #1"+linkedTreeMap.keySet());
            Logger.debug(TAG, "Actual Map #2"+linkedTreeMap.values());

            Collection<ArrayList<String>> aryCollection = linkedTreeMap.values();
            // Keys are paired with values by position. This works because LinkedTreeMap keeps
            // insertion order for both keySet and values.
            ArrayList<ArrayList<String>> ary = new ArrayList<>(aryCollection);

            int index = 0;
            for (String key : (Set<String>)linkedTreeMap.keySet()) {
                finalHashMap.put(key,ary.get(index));
                index++;
            }
            Logger.debug(TAG, "final hash map "+finalHashMap);
        }

        return finalHashMap;
    }

    @Override
    public String getEmojitonesTag()
    {
        // Returns an empty string when no tag is stored, so callers should test for emptiness
        // rather than null.
        return getStringValue(EMOJITONES_ETAG,"");
    }

    @Override
    public long getEmojitonesTimeStamp() {
        return getLongValue(EMOJITONES_TIMESTAMP, 0);
    }

    @Override
    public String getEntitlementTranslations(final Persona currentUser) {
        return getPersonaPreferences(currentUser).getString(PERSONA_PRODUCT_TRANSLATIONS, null);
    }

    @Override
    public UrlHelper.Environments getEnvironment()
    {
        // Index 0, the first Environments constant, is used when nothing is stored. A stored
        // ordinal beyond the end of values() throws ArrayIndexOutOfBoundsException.
        return UrlHelper.Environments.values()[preferences.getInt(SETTING_ENVIRONMENT, 0)];
    }

    /**
     * Gets the gcm token stored inside {@link SharedPreferences}.
     *
     * @return the gcm push token.
     */
    @Override
    public String getGcmPushToken()
    {
        return getStringValue(SETTING_GCM_TOKEN);
    }

    @Override
    public ArrayList<String> getGifSearchHistory(Persona persona) {
        // Returns a new list on each call, so callers may change it freely. An empty stored string
        // means there is no history yet.
        String savedJsonString = getPersonaPreferences(persona).getString(SAVED_GIF_SEARCHES, "");
        if (savedJsonString.length() > 0) {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            return new Gson().fromJson(savedJsonString, listType);
        }

        return new ArrayList<>();
    }

    @Override
    public HashMap<String, List<String>> getGroupUnsupportedPSTNList() {
        HashMap<String, List<String>> hashMap = new HashMap<String, List<String>>();
        String decodedString = getStringValue(GROUP_UNSUPPORTED_PSTN_LIST);
        if (TextUtils.isEmpty(decodedString)) {
            return hashMap;
        } else {
            Type hashMapType = new TypeToken<HashMap<String, List<String>>>() {
            }.getType();
            // Same double parse as getAcceptUnsupportedPSTNBannerList: malformed JSON throws from
            // the log line, and an empty value gives an empty, writable map.
            Logger.debug(TAG, "getGroupUnsupportedPSTNList() new Gson().fromJson(stringValue, hashMapType): " + new Gson().fromJson(decodedString, hashMapType));
            hashMap = new Gson().fromJson(decodedString, hashMapType);
            return hashMap;
        }
    }


    /**
     * Gets the IMSI.
     *
     * @return The IMSI code.
     */
    @Override
    public String getIMSI()
    {
        return this.preferences.getString(SETTING_IMSI, "");
    }

    /**
     * Gets an integer value saved in the {@link SharedPreferences}.
     *
     * @return The saved value, or the default value if none is saved.
     */
    @Override
    public int getIntegerValue(final String identifier, final int defaultValue)
    {
        return this.preferences.getInt(identifier, defaultValue);
    }

    @Override
    public long getLasStickersTimeStamp() {
        return getLongValue(STICKERS_TIMESTAMP, 0);
    }

    @Override
    public long getLastCallLogQueryTimestamp(final Persona persona) {
        // Returns -1 when this persona has never stored a call-log query time; the history variant
        // below uses the same marker.
        return getPersonaPreferences(persona).getLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, -1);
    }

    @Override
    public long getLastHistoryQueryTimestamp(final Persona persona) {
        return getPersonaPreferences(persona).getLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, -1);
    }

    @Override
    public Object getLastKnownLocation()
    {
        // Rebuilds a Location from the string fields that saveLastKnownLocation wrote. Latitude is
        // read from the key ending in ALTITUDE_STRING, the same key saveLastKnownLocation writes
        // latitude to, so the two methods must change together. A stored string that is not a
        // number makes Double.parseDouble throw NumberFormatException.
        final Location location = new Location(getStringValue(SETTING_LASTKNOWN_LOCATION_PROVIDER, ""));
        location.setLatitude(Double.parseDouble(getStringValue(SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING, "0")));
        location.setLongitude(Double.parseDouble(getStringValue(SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING, "0")));
        location.setTime(this.preferences.getLong(SETTING_LASTKNOWN_LOCATION_TIMESTAMP, 0));
        // A time of 0 means nothing has been saved, so null is returned rather than a Location at
        // 0,0.
        if (location.getTime() == 0)
        {
            return null;
        }
        else
        {
            return location;
        }
    }

    @Override
    public String getLastLoggedInPersonaIdentifier()
    {
        // Null until saveLastLoggedInPersonaIdentifier has run, and null again after destroy,
        // which does not keep this key.
        return this.preferences.getString(LAST_LOGGED_IN_PERSONA_IDENTIFIER, null);
    }

    @Override
    public long getLastMatchTimeStamp() {
        return getLongValue(CONTACTS_MATCHING_TIMESTAMP, 0);
    }

    /**
     * Gets a long value saved in the {@link SharedPreferences}.
     *
     * @return The saved value, or the default value if none is saved.
     */
    @Override
    public long getLongValue(String identifier, final long defaultValue)
    {
        return preferences.getLong(identifier, defaultValue);
    }

    @Override
    public int getMerchantTabBadge() {
        // -1 means no badge count has been saved.
        return getIntegerValue(TAB_BADGE_COUNT, -1);
    }


    @Override
    public String getMessageSignatureText() {
        // The default text comes from a string resource, so the context must be non-null.
        return getStringValue(MESSAGE_SIGNATURE_TEXT_PREF_KEY, context.getString(R.string.message_signature_default_text));
    }

    @Override
    public String getMyStickerDetails() {
        return getStringValue(MY_STICKER_DETAILS);
    }


    /**
     * Returns the Package Name of this application.
     *
     * @return the package name
     */
    @Override
    public String getPackageName()
    {
        return this.context.getPackageName();
    }

    @Override
    public long getProductLoadedTimestamp() {
        return getLongValue(PRODUCTS_LOADED_TIMESTAMP, 0);
    }

    @Override
    public HashMap<String, Integer> getPushNotificationsMapping()
    {
        // Decodes the org.json object written by savePushNotificationsMapping. A parse error or a
        // value that is not an integer ends the loop, and the entries read before the failure are
        // still returned.
        final String temp = getStringValue(NOTIFICATIONS_QUEUE);
        HashMap<String, Integer> newMapping = new HashMap<String, Integer>();

        if (!TextUtils.isEmpty(temp))
        {
            try
            {
                final JSONObject json = new JSONObject(temp);
                final Iterator<?> iterator = json.keys();
                while (iterator.hasNext())
                {
                    // JSONObject.keys() yields String keys, so this cast holds.
                    final String key = (String) iterator.next();
                    newMapping.put(key, json.getInt(key));
                }
            }
            catch (final JSONException e)
            {
                Logger.error(TAG, e);
            }

        }
        Logger.debug(TAG, "getPushNotificationsMapping() -> mapping size: " + newMapping.size());
        return newMapping;
    }

    @Override
    public int getPushType() {
        // Returns 2 when nothing has been stored; destroy carries the value over.
        return getIntegerValue(USER_DEVICE_PUSHTYPE, 2);
    }

    @Override
    public int getRateUsShowed() {
        return getIntegerValue(RATE_US_SHOWED, 0);
    }

    @Override
    public long getRateUsTimeStamp() {
        return getLongValue(RATE_US_TIMESTAMP, -1);
    }

    @Override
    public String getRawEmojitones() {
        return getStringValue(EMOJITONES_RAW_DATA, null);
    }

    /**
     * Gets the ringtone from {@link SharedPreferences}.
     *
     * @return an Uri to the path of the ringtone.
     */
    @Override
    public String getRingtone()
    {
        String defaultRingtone;
        // The default is the bundled notification sound as an android.resource URI built from the
        // package name and the numeric resource id, so it follows the installed package.
        final Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.gartabex_notification);
        if (path != null) {
            defaultRingtone = path.toString();
        } else
        {
            defaultRingtone = context.getString(R.string.ringtone_none);
        }
        return getStringValue(SETTING_RINGTONE, defaultRingtone);
    }

    @Override
    public String getSavedConfiguration() {
        // Returns null when no configuration has been cached, for example right after destroy.
        return this.preferences.getString(SETTING_CONFIGURATION_CACHE, null);
    }

    @Override
    public long getSavedConfigurationTimeStamp() {
        // When nothing is stored the current time is returned, so a missing timestamp reads as if
        // the cache had just been refreshed.
        return this.preferences.getLong(SETTING_LAST_TIMESTAMP_CONFIGURATION, System.currentTimeMillis());
    }

    @Override
    public Map<String, Order> getSavedFailedPurchaseInformation(final User currentUser, final Type type) {
        final String failedBillingsJson = getUserPreferences(currentUser).getString(FAILED_PURCHASES, "");

        // Decodes with the caller's Type. An empty string, meaning nothing saved, makes Gson
        // return null, and that null is replaced by an empty HashMap.
        Map<String, Order> purchaseProtoMap = gson.fromJson(failedBillingsJson, type);
        if (purchaseProtoMap == null) {
            purchaseProtoMap = new HashMap<String, Order>();
        }
        return purchaseProtoMap;
    }

    @Override
    public ConcurrentHashMap<String, Order> getSavedFailedPurchaseRegistrations(
            final User currentUser, final Type type) {
        final String failedRegistrationJson = getUserPreferences(currentUser).getString(FAILED_PURCHASE_REGISTRATIONS, "");
        // type describes a map of String to Order (getMapType); it is read as a ConcurrentHashMap
        // of that value type.
        ConcurrentHashMap<String, Order> registrationsMap = gson.fromJson(failedRegistrationJson, TypeToken.getParameterized(ConcurrentHashMap.class, String.class, ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[1]).getType());
        // Empty or missing JSON yields null from Gson, so a new ConcurrentHashMap is returned and
        // callers never get null. type must be a ParameterizedType with at least two arguments, or
        // the cast or the index above throws.
        if (registrationsMap == null) {
            registrationsMap = new ConcurrentHashMap<String, Order>();
        }
        return registrationsMap;
    }

    @Override
    public String getSimSatusSerialNumber() {
        return getStringValue(MVNO_SIM_STATUS_SIM_SERIAL, "");
    }

    /**
     * Gets the serial sim card
     *
     * @return The serial sim card
     */
    @Override
    public String getSimSerial()
    {
        return this.preferences.getString(SETTING_SIM_SERIAL, "");
    }

    @Override
    public SimCodeStatus getSimStatus() {
        // Integer.MIN_VALUE is the unset marker and maps to UNKNOWN. Any other value indexes
        // SimCodeStatus.values(), so saveSimStatus must be given a valid ordinal or this throws
        // ArrayIndexOutOfBoundsException.
        final int simVal = getIntegerValue(MVNO_SIM_STATUS, Integer.MIN_VALUE);
        if (simVal == Integer.MIN_VALUE) {
            return SimCodeStatus.UNKNOWN;
        } else {
            return SimCodeStatus.values()[simVal];
        }
    }

    @Override
    public long getSimStatusTimeStamp() {
        return getLongValue(MVNO_SIM_STATUS_TIMESTAMP, -1);
    }

    @Override
    public int getStreakCount() {
        return getIntegerValue(TOP_UP_STREAK, 0);
    }

    @Override
    public String getStringValue(String identifier)
    {
        // Returns null when the key is absent. The JSON decoders treat null and empty the same way
        // through TextUtils.isEmpty.
        return this.preferences.getString(identifier, null);
    }

    @Override
    public String getStringValue(String identifier, String defaultValue)
    {
        return this.preferences.getString(identifier, defaultValue);
    }


    /**
     * @return integer that represents the number of successful calls done
     */
    @Override
    public int getSuccessfulCalls()
    {
        return getIntegerValue(SUCCESSFUL_CALLS, 0);
    }

    /**
     * @return integer that represents the number of successful messages sent
     */
    @Override
    public int getSuccessfulMessages()
    {
        return getIntegerValue(SUCCESSFUL_MESSAGES, 0);
    }

    @Override
    public String getTextToneUri() {
        // The default is the bundled incoming sound as an android.resource URI, built from the
        // application context's package name and the resource id.
        final String defaultValue = "android.resource://" + this.context.getApplicationContext().getPackageName() + "/" + R.raw.gartabex_incoming_sound;
        return this.preferences.getString(SETTING_TEXT_TONE, defaultValue);
    }

    /**
     * The service ticket stored for the last logged-in persona, or null when there is none.
     */
    @Override
    public String getSsoTicket() {
        // Chains two lookups: the app-wide file names the last persona's jid, and that persona's
        // file holds the ticket. If the jid is null the persona files are not consulted at all.
        final String jid = getLastLoggedInPersonaIdentifier();
        return jid == null ? null : getTicket(jid);
    }

    /**
     * Gets the service ticket saved for the given jid
     *
     * @return the service ticket, or {@code null} if none is saved.
     */
    @Override
    public String getTicket(final String jid) {
        // Returns null when this jid has no ticket. As a side effect it opens and caches the jid's
        // file if it was not already open.
        return getPersonaPreferences(jid).getString(TICKET_SERVICE, null);
    }

    @Override
    public String getTicketGrantingTicket(final String jid)
    {
        return getPersonaPreferences(jid).getString(TICKET_GRANTING, null);
    }

    /**
     * Gets the timestamp at which data balance was fetched
     */
    @Override
    public long getTimeStampDataBalance() {
        // Defaults to the current time when unset, so a missing timestamp looks like a fresh
        // fetch.
        return getLongValue(MVNO_DATA_BALANCE_TIMESTAMP, TimeTrackingUtil.getCurrentTime());
    }

    @Override
    public long getTopUpLastVisit() {
        return getLongValue(TOP_UP_TIMESTAMP, 0);
    }

    @Override
    public int getVerifiedEmailAddressStatus() {
        return getIntegerValue(HAS_VERIFIED_EMAIL, -1);
    }

    @Override
    public int getVerifiedPhoneNumberStatus() {
        return getIntegerValue(HAS_VERIFIED_PHONE, -1);
    }

    @Override
    public boolean hasBeenAskedToFindFriends(Persona persona) {
        // Read from the persona's own file, so each persona starts with false independently.
        return getPersonaPreferences(persona).getBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, false);
    }

    @Override
    public boolean hasBeenGifOptIn(Persona persona) {
        return getPersonaPreferences(persona).getBoolean(GIF_HAS_BEEN_OPT_IN, false);
    }

    /**
     * Returns true if user has Call Logs in shared preference else returns false
     */
    @Override
    public boolean hasCallLogs(Persona persona) {
        return getPersonaPreferences(persona).getBoolean(HAS_CALL_LOGS, false);
    }


    @Override
    public boolean hasEmergencyOptIn() {
        return getBooleanValue(SETTING_EMERGENCY_OPT_IN, false);
    }

    /**
     * Returns true if user has messages in shared preference else returns false
     */
    @Override
    public boolean hasMessages(Persona persona) {
        return getPersonaPreferences(persona).getBoolean(HAS_MESSAGES, false);
    }

    @Override
    public boolean hasNetworkQueryForCallsLogsBeenMade(Persona persona) {
        return getPersonaPreferences(persona).getBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, false);
    }

    @Override
    public boolean hasNetworkQueryForMessagesBeenMade(Persona persona) {
        return getPersonaPreferences(persona).getBoolean(HAS_QUERIED_HISTORY_FROM_NETWORK, false);
    }

    @Override
    public boolean hasUserOptInMakeItFree() {
        return getBooleanValue(HAS_OPT_IN_MAKE_IT_FREE, false);
    }

    @Override
    public boolean hasUserSeenNoBalanceInfo() {
        return getBooleanValue(HAS_SEEN_NO_BALANCE_INFORMATION_ONCE, false);
    }

    @Override
    public void increaseRateUsShowed() {
        // Reads the count, or 0 if unset, and saves count plus 1. Off the main thread the save is
        // posted, so another increment that reads before the post runs sees the same old count.
        saveIntegerValue(RATE_US_SHOWED, getIntegerValue(RATE_US_SHOWED, 0) + 1);
    }


    @Override
    public void increaseSuccessfulCall()
    {
        // Same read-then-save pattern as increaseRateUsShowed; the lock inside saveIntegerValue
        // covers only the save step, not the read.
        saveIntegerValue(SUCCESSFUL_CALLS, getIntegerValue(SUCCESSFUL_CALLS, 0) + 1);
    }

    @Override
    public void increaseSuccessfulMessage()
    {
        saveIntegerValue(SUCCESSFUL_MESSAGES, getIntegerValue(SUCCESSFUL_MESSAGES, 0) + 1);
    }

    @Override
    public boolean isAdSupportedShown() {
        return getBooleanValue(AD_SUPPORTED_SHOWN, false);
    }

    @Override
    public boolean isAppBoyAppToAppBeaconSent() {
        return getBooleanValue(IS_APP_TO_APP_BEACON_SENT, false);
    }

    @Override
    public boolean isAppBoySmsBeaconSent() {
        return getBooleanValue(IS_SMS_BEACON_SENT, false);
    }

    @Override
    public boolean isAppToAppMigration() {
        return getBooleanValue(HAS_APP_TO_APP, false);
    }

    @Override
    public boolean isAppToGroupMigration() {
        return getBooleanValue(HAS_APP_TO_GROUP, false);
    }

    @Override
    public boolean isBypassLock()
    {
        // Defaults to true, so the lock-screen bypass is on until setBypassLock(false) is called.
        return getBooleanValue(BYPASS_LOCK_SCREEN, true);
    }

    @Override
    public boolean isEmojiReplacementEnable()
    {
        return getBooleanValue(IS_EMOJI_REPLACEMENT_ENABLED, true);
    }

    /**
     * Should display emoji tones or not
     * @return emopji tones visible or not
     */
    @Override
    public boolean isEmojiTonesVisible() {
        return getBooleanValue(EMOJI_TONES_VISIBLE, true);
    }

    /**
     * Returns a flag if emojitone tutorial is shown or not
     *
     * @return if emojitone tutorial is shown or not
     */
    @Override
    public boolean isEmojitoneTutorialShown()
    {
        return getBooleanValue(EMOJITONE_TUTORIAL_SHOWN, false);
    }

    @Override
    public boolean isEnabledFrequentContacted()
    {
        return getBooleanValue(FREQUENT_CONTACTED, true);
    }

    /**
     * Determines whether the application is being loaded for the first time or not.
     * If it is being loaded the first time, then this should return true, otherwise it will return false
     *
     * @return true if app not used before, otherwise false.
     */
    @Override
    public boolean isFirstLaunch()
    {
        // True until saveIsFirstLaunch(false) is called. destroy does not keep this key, so it
        // reads true again after destroy.
        return getBooleanValue(APP_FIRST_SESSION, true);
    }

    @Override
    public boolean isFirstVisitToCalls() {
        // Defaults to true, so the call log counts as first visited until
        // setFirstVisitToCalls(false) is stored.
        return getBooleanValue(VISITING_CALL_LOG_FIRST_TIME, true);
    }


    @Override
    public boolean isForceBannersEnabled() {
        return getBooleanValue(SETTING_FORCE_BANNERS, false);
    }

    @Override
    public boolean isForceEmptyPushToken()
    {
        return getBooleanValue(SETTING_FORCE_EMPTY_PUSH_TOKEN, false);
    }

    @Override
    public boolean isForceInvalidPushToken()
    {
        return getBooleanValue(SETTING_FORCE_INVALID_PUSH_TOKEN, false);
    }

    @Override
    public boolean isFreshInstallNotificationShowed() {
        return getBooleanValue(FRESH_INSTALL_NOTIFICATION, false);
    }


    @Override
    public boolean isHeadsUpEnabled() {
        // Defaults to true and is one of the values destroy writes back after clearing.
        return getBooleanValue(HEADS_UP_ENABLED, true);
    }

    /**
     * Determines whether the imoji search tray is enabled.
     *
     * @return {@code true} if the search tray is enabled, else {@code false}.
     */
    @Override
    public boolean isImojiSearchTrayEnabled()
    {
        return getBooleanValue(IS_EMOJI_TRAY_ENABLED, false);
    }


    /**
     * Returns a flag if life line form is submitted or not
     *
     * @return true if life line form is submitted else returns false
     */
    @Override
    public boolean isLifeLineFormSubmitted() {
        return getBooleanValue(KEY_LIFE_LINE_FORM_SUBMITTED, false);
    }

    @Override
    public boolean isLogoutNotificationShowed() {
        // False until setLogoutNotificationShowed(true); destroy does not carry this flag over.
        return getBooleanValue(LOGOUT_NOTIFICAITON, false);
    }


    @Override
    public boolean isMatchingDone() {
        return getBooleanValue(CONTACTS_MATCHING_DONE, false);
    }

    @Override
    public boolean isMessageSignatureEnabled() {
        return getBooleanValue(IS_MESSAGE_SIGNATURE_ENABLED, false);
    }

    @Override
    public boolean isMigration() {
        return getBooleanValue(MIGRATION_IS_USER_MIGRATED, false);
    }

    /**
     * Getter to return whether the user has seen GartaBex GO sign up screen
     *
     * @return Whether the screen has been viewed.
     */
    @Override
    public boolean isGartaBexGoSimAlertActivityViewed() {
        return getBooleanValue(GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED, false);
    }

    @Override
    public boolean isPreviewShownFirstTime() {
        return getBooleanValue(FIRST_TIME_STICKER_PREVIEW, false);
    }

    @Override
    public boolean isPushEnabled() {
        return true;
    }


    /**
     * Determines whether the service ticket aggressive get must be on or off.
     *
     * @return {@code true} if the service ticket get is required, else {@code false}
     */
    @Override
    public boolean isSingleTicketCheck()
    {
        return this.preferences.getBoolean(SETTING_SINGLE_TICKET_CHECK, true);
    }

    @Override
    public boolean isStickerPreviewEnabled()
    {
        return false;
    }

    @Override
    public boolean isStickerStoreFirstVisit() {
        return getBooleanValue(VISITING_STICKER_STORE_FIRST_TIME, true);
    }

    @Override
    public boolean isStickerTrayFirstVisit() {
        return getBooleanValue(VISITING_STICKER_TRAY_FIRST_TIME, true);
    }

    /**
     * Determines whether the application is being upgraded or not.
     * If true, it is being updated, and this will return true, otherwise this will return false.
     *
     * @return true if app recently updated.
     */
    @Override
    public boolean isUpgrade()
    {
        // Compares the running version code with the one that saveAppVersion() stored under
        // APP_VERSION. When nothing is stored, the default is the current code itself, so a fresh
        // install never counts as an upgrade. Example: stored 120 and running 130 give true; once
        // saveAppVersion() records 130 it gives false.
        boolean isUpgrade = false;
        final int currentVersion = GeneralUtil.getAppVersion(context);
        final int oldVersion = this.getIntegerValue(APP_VERSION, GeneralUtil.getAppVersion(context));
        // A current version of Integer.MIN_VALUE never counts as an upgrade, whatever is stored.
        if (currentVersion != Integer.MIN_VALUE && currentVersion > oldVersion) {
            isUpgrade = true;
        }
        return isUpgrade;
    }

    @Override
    public boolean isWefiEnabled() {
        return getBooleanValue(SETTING_WEFI_ENABLED, true);
    }


    @Override
    public boolean isWelcomeImojiMessageViewed()
    {
        return getBooleanValue(IS_IMOJI_WELCOME_MESSAGE_VIEWED, false);
    }


    /**
     * Registers a Storage update listener
     */

    @Override
    public void registerStorageListener(final StorageListener storageListener) {
        // A listener already in the list, compared with equals, is not added again, so each one is
        // notified once per ticket change.
        if (!this.listeners.contains(storageListener)) {
            this.listeners.add(storageListener);
        }
    }

    @Override
    public void removeGroupUnsupportedPSTNList(String groupIdentifier) {
        // The stored map is rewritten even when the group was absent, which re-encodes the same
        // content.
        HashMap<String, List<String>> hashMap = getGroupUnsupportedPSTNList();
        if (hashMap.containsKey(groupIdentifier)) {
            hashMap.remove(groupIdentifier);
        }
        Logger.debug(TAG, "removeGroupUnsupportedPSTNList, groupUnsupportedPSTNList: " + hashMap);
        saveStringValue(GROUP_UNSUPPORTED_PSTN_LIST, new Gson().toJson(hashMap));
    }

    /**
     * removes the saved flag for this number.
     * @param pstnNumber
     */
    @Override
    public void removeHasAcceptUnsupportedPSTNBanner(String pstnNumber) {
        // The whole map is re-encoded after the removal, even when the number was not present.
        HashMap<String, Boolean> acceptedUnsupportedPSTNList = getAcceptUnsupportedPSTNBannerList();
        if (acceptedUnsupportedPSTNList.containsKey(pstnNumber)) {
            acceptedUnsupportedPSTNList.remove(pstnNumber);
        }
        Logger.debug(TAG, "removeHasAcceptUnsupportedPSTNBanner, acceptedUnsupportedPSTNList: " + acceptedUnsupportedPSTNList);
        saveStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST, new Gson().toJson(acceptedUnsupportedPSTNList));
    }

    /**
     * Removes this conversation from the accept list of group and reset the counter
     */
    @Override
    public void resetAcceptedInviteBannerList(String groupConversationId) {
        // Clears the conversation from both counters, then counts one acceptance. For the count to
        // restart at 1, saveAcceptInviteBannerList must see the removal. On the main thread
        // saveStringValue applies at once; from another thread the removal is only posted, and the
        // count can continue from the old value.
        HashMap<String, Integer> encodeDeclinedList = getDeclinedInviteBannerList();
        HashMap<String, Integer> encodeAcceptedList = getAcceptInviteBannerList();

        if (encodeDeclinedList.containsKey(groupConversationId)) {                              // if the declined list contains the given value
            encodeDeclinedList.remove(groupConversationId);                                     // remove it
            saveStringValue(SETTING_DECLINED_INVITES_CONVOS,
                    new Gson().toJson(encodeDeclinedList));                 // save new list
        }

        if (encodeAcceptedList.containsKey(groupConversationId)) {                               // if the accepted list already contains the value
            encodeAcceptedList.remove(groupConversationId);                                      // remove it
            saveStringValue(SETTING_ACCEPT_INVITES_CONVOS,
                    new Gson().toJson(encodeAcceptedList));                  // save new list
        }

        saveAcceptInviteBannerList(groupConversationId);                                          // save the accepted new value
    }

    /**
     * Removes this conversation from the decline list of group and reset the counter
     */
    @Override
    public void resetDeclinedInviteBannerList(String groupConversationId) {
        // Mirror of resetAcceptedInviteBannerList: clears both counters, then counts one decline
        // through saveDeclineInviteBannerList, with the same main-thread condition for the count
        // to restart at 1.
        HashMap<String, Integer> encodeDeclinedList = getDeclinedInviteBannerList();
        HashMap<String, Integer> encodeAcceptedList = getAcceptInviteBannerList();

        if (encodeDeclinedList.containsKey(groupConversationId)) {                              // if the declined list already contains the given value
            encodeDeclinedList.remove(groupConversationId);                                     // remove it
            saveStringValue(SETTING_DECLINED_INVITES_CONVOS,
                    new Gson().toJson(encodeDeclinedList));                 // save new list
        }
        if (encodeAcceptedList.containsKey(groupConversationId)) {                               // if the accepted  list already contains the value
            encodeAcceptedList.remove(groupConversationId);                                      // remove it
            saveStringValue(SETTING_ACCEPT_INVITES_CONVOS,
                    new Gson().toJson(encodeAcceptedList));                  // save new list
        }

        saveDeclineInviteBannerList(groupConversationId);                                           // save the declined new value
    }

    /**
     * Resets the integer that represents the number of successful calls done
     */
    @Override
    public void resetSuccessfulCalls()
    {
        // Sets the counter back to 0 through saveIntegerValue, so off the main thread the reset
        // lands only when the posted write runs.
        saveIntegerValue(SUCCESSFUL_CALLS, 0);
    }

    /**
     * Resets of the integer that represents the number of successful messages sent
     */
    @Override
    public void resetSuccessfulMessages()
    {
        saveIntegerValue(SUCCESSFUL_MESSAGES, 0);
    }

    @Override
    public void saveAcceptInviteBannerList(String groupConversationId) {
        // Increments the per-conversation counter, starting at 1. Example: an absent id gives 1,
        // and a stored 2 becomes 3. The whole map is re-encoded as JSON on every call.
        HashMap<String, Integer> encodedList = getAcceptInviteBannerList();
        if (!encodedList.containsKey(groupConversationId)) {
            encodedList.put(groupConversationId, 1);
        } else {
            encodedList.put(groupConversationId,
                    encodedList.get(groupConversationId) + 1);
        }
        Logger.debug(TAG, "saveAcceptInviteBannerList " + encodedList.toString());
        saveStringValue(SETTING_ACCEPT_INVITES_CONVOS,
                new Gson().toJson(encodedList));
    }



    /**
     * Saves the address book country code saved in the {@link SharedPreferences}.
     *
     * @param countryCode The country code.
     */
    @Override
    public void saveAddressBookCountryCode(final String countryCode)
    {
        saveStringValue(SETTING_ADDRESS_BOOK_COUNTRY_CODE, countryCode);
    }

    @Override
    public void saveAppToAppMigration(boolean hasGroupToAppMigration) {
        saveBooleanValue(HAS_APP_TO_APP, hasGroupToAppMigration);
    }

    @Override
    public void saveAppToGroupMigration(boolean hasGroupToAppMigration) {
        saveBooleanValue(HAS_APP_TO_GROUP, hasGroupToAppMigration);
    }

    @Override
    public void saveAppVersion() {
        // Records the running version code under APP_VERSION, the key isUpgrade compares against.
        // After this call isUpgrade returns false until the version code grows again.
        saveIntegerValue(APP_VERSION, GeneralUtil.getAppVersion(context));
    }

    /**
     * To save the app package version in shared preference
     */
    @Override
    public void saveAppVersion(int newValue) {
        // Writes SETTING_APP_VERSION, which getAppVersion reads, and not the APP_VERSION key used
        // by isUpgrade.
        saveIntegerValue(SETTING_APP_VERSION, newValue);
    }

    /**
     * Saves a boolean value in the {@link SharedPreferences}.
     *
     * @param identifier The key of the value to save.
     * @param newValue   The value to save.
     */
    @Override
    public void saveBooleanValue(final String identifier, final boolean newValue)
    {
        // When called off the main thread, the write is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            // The runnable captures the final parameters and runs after the main thread's current
            // work. A read on this background thread right after the call can therefore still see
            // the old value.
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    preferences
                            .edit()
                            .putBoolean(identifier, newValue)
                            .apply();
                }
            });
        }
        else
        {
            // Already on the main thread: apply() updates the in-memory value before returning and
            // writes to disk asynchronously.
            preferences
                    .edit()
                    .putBoolean(identifier, newValue)
                    .apply();
        }
    }

    @Override
    public void saveCallConnectedTime(final long connectedTime)
    {
        saveLongValue(USER_CALL_CONNECTED_TIME, connectedTime);
    }

    @Override
    public void saveConfiguration(String configruation) {
        // Stores the configuration and then stamps the current time in two separate apply calls,
        // straight from the calling thread. getSavedConfigurationTimeStamp then reports this
        // moment.
        this.preferences
                .edit()
                .putString(SETTING_CONFIGURATION_CACHE, configruation)
                .apply();
        this.preferences
                .edit()
                .putLong(SETTING_LAST_TIMESTAMP_CONFIGURATION, System.currentTimeMillis())
                .apply();
    }

    /**
     * Saves the country code saved in the {@link SharedPreferences}.
     *
     * @param countryCode The country code.
     */
    @Override
    public void saveCountryCode(final String countryCode)
    {
        // CountryCode.valueOf is used only for validation: the string must match an enum constant
        // name exactly. Example: DE is saved as given, while de or XX throw
        // IllegalArgumentException and US is saved instead.
        try {
            CountryCode.valueOf(countryCode);
            saveStringValue(SETTING_COUNTRY_CODE, countryCode);
        }
        catch (IllegalArgumentException e)
        {
            Logger.error(TAG + " -> error parsing the country code ", e);
            saveStringValue(SETTING_COUNTRY_CODE, CountryCode.US.toString());
        }
    }

    @Override
    public void saveCurrentAdFreeStatus(int newValue) {
        saveIntegerValue(HAS_AD_FREE, newValue);
    }

    @Override
    public void saveCurrentMvnoStatus(String newValue) {
        saveStringValue(CURRENT_MVNO_STATUS, newValue);
    }

    @Override
    public void saveCurrentNetworkOperator(String newValue) {
        saveStringValue(CURRENT_NETWORK_OPERATOR, newValue);
    }

    @Override
    public void saveCurrentPhoneType(int newValue) {
        saveIntegerValue(CURRENT_PHONE_TYPE, newValue);
    }

    @Override
    public void saveCurrentSimState(int newValue) {
        saveIntegerValue(CURRENT_SIM_STATE, newValue);
    }

    @Override
    public void saveCurrentTheme(String theme) {
        saveStringValue(SETTING_THEME, theme);
    }

    @Override
    public void saveDataBalance(int dataBalance) {
        saveIntegerValue(MVNO_DATA_BALANCE, dataBalance);
    }

    /**
     * saves identifier of conversation where the invite group banners are declined.
     */
    @Override
    public void saveDeclineInviteBannerList(String groupConversationId) {
        // Same counting as saveAcceptInviteBannerList, applied to the declined map: an absent id
        // starts at 1, otherwise the count grows by one.
        HashMap<String, Integer> encodedList = getDeclinedInviteBannerList();
        if (!encodedList.containsKey(groupConversationId)) {
            encodedList.put(groupConversationId, 1);
        } else {
            encodedList.put(groupConversationId,
                    encodedList.get(groupConversationId) + 1);
        }
        Logger.debug(TAG, "saveDeclineInviteBannerList " + encodedList.toString());
        saveStringValue(SETTING_DECLINED_INVITES_CONVOS,
                new Gson().toJson(encodedList));
    }


    /**
     * Saves a double value as long bits in the {@link SharedPreferences}.
     *
     * @param identifier The key of the value to save.
     * @param newValue   The value to save.
     */
    @Override
    public void saveDoubleValue(final String identifier, final double newValue)
    {
        // When called off the main thread, the write is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            // SharedPreferences has no double type, so the IEEE 754 bits are stored as a long and
            // getDoubleValue converts them back. Example: 1.5 is stored as 0x3FF8000000000000.
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    preferences
                            .edit()
                            .putLong(identifier, Double.doubleToLongBits(newValue))
                            .apply();
                }
            });
        }
        else
        {
            preferences
                    .edit()
                    .putLong(identifier, Double.doubleToLongBits(newValue))
                    .apply();
        }
    }

    //This method will save emojitones data tag
    @Override
    public void saveEmojitonesTag(String emojitonesTag)
    {
        saveStringValue(EMOJITONES_ETAG,emojitonesTag);
    }

    //This method will save emojitones timestamp
    @Override
    public void saveEmojitonesTimestamp(long emojitonesTimestamp) {
        saveLongValue(EMOJITONES_TIMESTAMP, emojitonesTimestamp);
    }

    @Override
    public void saveEnableNotifications(final boolean enabled)
    {
        // Writes straight from the caller's thread, without the main-thread posting that
        // saveBooleanValue does.
        this.preferences
                .edit()
                .putBoolean(SETTING_ENABLE_NOTIFICATIONS, enabled)
                .apply();
    }

    @Override
    public void saveEnableQuickReply(final boolean quickReplyStatus)
    {
        this.preferences
                .edit()
                .putBoolean(SETTING_ENABLE_QUICK_REPLY, quickReplyStatus)
                .apply();
    }

    /**
     * Saves the current vibration for a new message configuration.
     *
     * @param enabled {@code true} if the vibration enable, else {@code false}.
     */
    @Override
    public void saveEnableVibrateOnNewMessage(final boolean enabled)
    {
        this.preferences
                .edit()
                .putBoolean(SETTING_ENABLE_VIBRATE, enabled)
                .apply();
    }

    @Override
    public void saveEnableVibrateOnRinging(final boolean enabled) {
        // Goes through saveBooleanValue, so unlike the neighbouring vibrate and wake-screen
        // setters it is posted when called off the main thread.
        saveBooleanValue(SETTING_ENABLE_VIBRATE_RINGING, enabled);
    }

    @Override
    public void saveEnableWakeScreen(final boolean enabled)
    {
        this.preferences
                .edit()
                .putBoolean(SETTING_ENABLE_WAKE_SCREEN, enabled)
                .apply();
    }


    @Override
    public void saveEntitlementCheck(final boolean on)
    {
        this.preferences
                .edit()
                .putBoolean(SETTING_ENTITLEMENT_CHECK, on)
                .apply();
    }

    @Override
    public void saveEntitlementTranslations(
            final Persona persona, final String jsonMap) {

        // Resolves the persona file on the calling thread, then applies the write there or on the
        // main thread. The posted runnable writes into that same file.
        final SharedPreferences prefs = getPersonaPreferences(persona);

        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putString(
                                    PERSONA_PRODUCT_TRANSLATIONS,
                                    jsonMap
                            )
                            .apply();
                }
            });
        } else {
            prefs
                    .edit()
                    .putString(
                            PERSONA_PRODUCT_TRANSLATIONS,
                            jsonMap
                    )
                    .apply();
        }
    }

    /**
     * Saves the environment to {@link SharedPreferences}
     *
     * @param newEnvironment The environment to save
     */
    @Override
    public void saveEnvironment(final UrlHelper.Environments newEnvironment)
    {
        // Stores the enum ordinal, which getEnvironment turns back into a constant. A null
        // environment throws NullPointerException at ordinal().
        this.preferences
                .edit()
                .putInt(SETTING_ENVIRONMENT, newEnvironment.ordinal())
                .apply();
    }

    @Override
    public void saveFailedBillingInformationForUser(final User currentUser, final Map<String, Order> unregisteredPurchaseMap) {
        // Encodes the map on the calling thread before any posting, so the stored JSON reflects
        // the map at call time even if the caller changes it afterwards.
        final String failedJsonMap = gson.toJson(unregisteredPurchaseMap);

        final SharedPreferences prefs = getUserPreferences(currentUser);

        // When called off the main thread, the write is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putString(
                                    FAILED_PURCHASES,
                                    failedJsonMap
                            )
                            .apply();
                }
            });
        } else {
            prefs
                    .edit()
                    .putString(
                            FAILED_PURCHASES,
                            failedJsonMap
                    )
                    .apply();
        }
    }

    @Override
    public void saveFailedPurchaseRegistrationsForUser(final User currentUser, final Map<String, Order> registrationMap) {
        // Same pattern as saveFailedBillingInformationForUser: the JSON is built first, then
        // written to the user's file now or from the main thread.
        final String registrationJsonMap = gson.toJson(registrationMap);

        final SharedPreferences prefs = getUserPreferences(currentUser);

        // When called off the main thread, the write is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putString(
                                    FAILED_PURCHASE_REGISTRATIONS,
                                    registrationJsonMap
                            )
                            .apply();
                }
            });
        } else {
            prefs
                    .edit()
                    .putString(
                            FAILED_PURCHASE_REGISTRATIONS,
                            registrationJsonMap
                    )
                    .apply();
        }
    }

    /**
     * Save the GCM push token into {@link SharedPreferences}.
     *
     * @param newGcmSender
     */
    @Override
    public void saveGcmPushToken(final String newGcmSender)
    {
        // Goes through saveStringValue, so a token saved from a background thread becomes readable
        // only once the posted write runs.
        saveStringValue(SETTING_GCM_TOKEN,
                newGcmSender);
    }

    @Override
    public void saveHasBeenGifOptIn(Persona persona, boolean hasBeenGifOptIn) {
        // Writes directly to the persona file from the calling thread, without the main-thread
        // posting.
        getPersonaPreferences(persona).edit().putBoolean(GIF_HAS_BEEN_OPT_IN, hasBeenGifOptIn).apply();
    }

    @Override
    public void saveHasCallLogs(Persona persona, final boolean status) {
        // Same posting rule as saveBooleanValue, but applied to the persona's file instead of the
        // app-wide one.
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putBoolean(HAS_CALL_LOGS, status)
                            .apply();
                }
            });
        } else {
            prefs
                    .edit()
                    .putBoolean(HAS_CALL_LOGS, status)
                    .apply();
        }
    }

    /**
     * Saves whether the user has messages in shared preference
     */
    @Override
    public void saveHasMessages(Persona persona, final boolean addresbookFetched) {
        // The parameter is the has-messages flag for this persona; it follows the same posting
        // rule as saveHasCallLogs.
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putBoolean(HAS_MESSAGES, addresbookFetched)
                            .apply();
                }
            });
        } else {
            prefs
                    .edit()
                    .putBoolean(HAS_MESSAGES, addresbookFetched)
                    .apply();
        }
    }

    /**
     * Saves the IMSI.
     *
     * @param imsi The IMSI code to save.
     */
    @Override
    public void saveIMSI(final String imsi)
    {
        saveStringValue(SETTING_IMSI, imsi);
    }

    @Override
    public void saveImojiSearchTrayEnabled(final boolean enabled)
    {
        saveBooleanValue(IS_EMOJI_TRAY_ENABLED, enabled);
    }


    /**
     * Saves an integer value in the {@link SharedPreferences}.
     *
     * @param identifier The key of the value to save.
     * @param newValue   The value to save.
     */
    @Override
    public synchronized void saveIntegerValue(final String identifier, final int newValue)
    {
        // When called off the main thread, the write is posted to the main thread.
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            // The method is synchronized on this, but the lock covers only choosing and posting
            // the write. The write itself happens inside apply() or later on the main thread.
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    preferences
                            .edit()
                            .putInt(identifier, newValue)
                            .apply();
                }
            });
        }
        else
        {
            preferences
                    .edit()
                    .putInt(identifier, newValue)
                    .apply();
        }
    }

    @Override
    public void saveInvitePrompt(final boolean enabled)
    {
        saveBooleanValue(SETTING_INVITE_PROMPT, enabled);
    }

    @Override
    public void saveIsAdSupportedShown(final boolean isAdFree) {
        saveBooleanValue(AD_SUPPORTED_SHOWN, isAdFree);
    }

    /**
     * Saves a flag to true if emojitone tutorial is shown
     *
     * @param isTutShown
     */
    @Override
    public void saveIsEmojitonTutorialdShown(boolean isTutShown)
    {
        saveBooleanValue(EMOJITONE_TUTORIAL_SHOWN,isTutShown);
    }

    /**
     * Saves a flag that determines whether the app is being visited for the first time or not.
     *
     * @param firstLaunch A boolean to set the application
     */
    @Override
    public void saveIsFirstLaunch(boolean firstLaunch)
    {
        saveBooleanValue(APP_FIRST_SESSION,
                firstLaunch);
    }

    @Override
    public void saveLastCallLogQueryTimestamp(final Persona persona, final long lastCallLogQueryTimestamp) {
        // The persona file is resolved before posting, so the timestamp lands in this persona's
        // file even if another persona logs in meanwhile.
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.edit().putLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, lastCallLogQueryTimestamp).apply();
                }
            });
        } else {
            prefs.edit().putLong(KEY_PERSONA_LAST_CALL_HISTORY_QUERY_TIMESTAMP, lastCallLogQueryTimestamp).apply();
        }
    }

    @Override
    public void saveLastHistoryQueryTimestamp(final Persona persona, final long lastHistoryQueryTimestamp) {
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.edit().putLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, lastHistoryQueryTimestamp).apply();
                }
            });
        } else {
            prefs.edit().putLong(KEY_PERSONA_LAST_HISTORY_QUERY_TIMESTAMP, lastHistoryQueryTimestamp).apply();
        }
    }

    @Override
    public void saveLastKnownLocation(final Object objectLocation)
    {
        // Objects that are not a Location, including null, are ignored. All four fields go through
        // one editor and one apply, so they are written together. Coordinates are stored as
        // decimal strings, which getLastKnownLocation parses back.
        if (objectLocation instanceof Location)
        {
            Location location = (Location) objectLocation;
            final Editor editor = preferences.edit();
            editor.putString(SETTING_LASTKNOWN_LOCATION_ALTITUDE_STRING,
                    Double.toString(location.getLatitude()));
            editor.putString(SETTING_LASTKNOWN_LOCATION_LONGITUDE_STRING,
                    Double.toString(location.getLongitude()));
            editor.putLong(SETTING_LASTKNOWN_LOCATION_TIMESTAMP, location.getTime());
            editor.putString(SETTING_LASTKNOWN_LOCATION_PROVIDER, location.getProvider());
            editor.apply();
        }
    }

    @Override
    public void saveLastLoggedInPersonaIdentifier(final Persona persona)
    {
        // Stores the jid derived the same way getPersonaPreferences derives it, which lets
        // getSsoTicket find this persona's file later.
        this.preferences
                .edit()
                .putString(LAST_LOGGED_IN_PERSONA_IDENTIFIER, JidUtil.getJid(persona.getJidContactMethod()))
                .apply();
    }

    @Override
    public void saveLastMatchTimeStamp(long timeStamp) {
        saveLongValue(CONTACTS_MATCHING_TIMESTAMP, timeStamp);
    }

    @Override
    public void saveLastStickersTimeStamp(long currentTime) {
        saveLongValue(STICKERS_TIMESTAMP, currentTime);
    }


    /**
     * Saves a long value in the {@link SharedPreferences}.
     *
     * @param identifier The key of the value to save.
     * @param newValue   The value to save.
     */
    @Override
    public void saveLongValue(final String identifier, final long newValue)
    {
        // When called off the main thread, the write is posted to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            // Same posting rule as saveBooleanValue: a timestamp saved from a worker thread
            // becomes readable only once the main looper runs the runnable.
            this.uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    preferences
                            .edit()
                            .putLong(identifier, newValue)
                            .apply();
                }
            });
        }
        else
        {
            preferences
                    .edit()
                    .putLong(identifier, newValue)
                    .apply();
        }
    }

    @Override
    public void saveMerchantTabBadge(int tabBadge) {
        saveIntegerValue(TAB_BADGE_COUNT, tabBadge);
    }


    @Override
    public void saveMessageSignatureEnabled(boolean messageSignatureEnabled) {
        saveBooleanValue(IS_MESSAGE_SIGNATURE_ENABLED, messageSignatureEnabled);
    }

    @Override
    public void saveMessageSignatureText(String messageSignatureText) {
        saveStringValue(MESSAGE_SIGNATURE_TEXT_PREF_KEY, messageSignatureText);
    }

    @Override
    public void saveMigration(boolean isUserMigrated) {
        saveBooleanValue(MIGRATION_IS_USER_MIGRATED, isUserMigrated);
    }

    @Override
    public void saveMyStickerDetails(String myStickersDetails) {
        saveStringValue(MY_STICKER_DETAILS, myStickersDetails);
    }

    @Override
    public void saveNetworkQueryForCallLogsMade(Persona persona, final boolean networkQueryForHistoryMade) {
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, networkQueryForHistoryMade)
                            .apply();
                }
            });
        } else {
            prefs.edit().putBoolean(HAS_QUERIED_CALL_LOG_HISTORY_FROM_NETWORK, networkQueryForHistoryMade).apply();
        }
    }

    @Override
    public void saveNetworkQueryForMessagesMade(Persona persona, final boolean networkQueryForHistoryMade) {
        // Writes directly from the calling thread, whereas the call-log counterpart posts when
        // called off the main thread.
        getPersonaPreferences(persona).edit().putBoolean(HAS_QUERIED_HISTORY_FROM_NETWORK, networkQueryForHistoryMade).apply();
    }

    @Override
    public void saveNewFABColor(String color) {
        saveStringValue(SETTING_FAB_COLOR, color);
    }

    @Override
    public void saveProductsLoadedTimeStamp(long timeStamp) {
        saveLongValue(PRODUCTS_LOADED_TIMESTAMP, timeStamp);

    }

    //This method will save push notification mapping
    @SuppressWarnings("rawtypes")
    @Override
    public void savePushNotificationsMapping(final HashMap<String, Integer> mapping)
    {
        // Copies each entry into an org.json object, with the key turned into a string. A null
        // value removes that key instead of storing it. The result replaces the whole stored
        // mapping and is written from the calling thread; an empty map stores {}.
        final JSONObject json = new JSONObject();
        try
        {
            for (Map.Entry entry : mapping.entrySet())
            {
                json.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        catch (final JSONException e)
        {
            e.printStackTrace();
        }
        Logger.debug(TAG, "savePushNotificationsMapping() -> " + json.toString());
        preferences
                .edit()
                .putString(NOTIFICATIONS_QUEUE, json.toString())
                .apply();

    }

    @Override
    public void saveRateUsTimeStamp() {
        // Stamps the current wall-clock time; getRateUsTimeStamp returns -1 until this has run.
        saveLongValue(RATE_US_TIMESTAMP, System.currentTimeMillis());
    }

    @Override
    public void saveRawEmojitones(String data) {
        saveStringValue(EMOJITONES_RAW_DATA, data);
    }

    /**
     * Saves the ringtone default.
     *
     * @param ringtoneUri The path of the ringtone, if a path has not been defined, this
     *            value should be null.
     */
    @Override
    public void saveRingtone(String ringtoneUri)
    {
        saveStringValue(SETTING_RINGTONE,
                ringtoneUri);
    }
    /**
     * Saves the sim serial.
     *
     * @param simSerial The sim to save
     */
    @Override
    public void saveSimSerial(final String simSerial)
    {
        saveStringValue(SETTING_SIM_SERIAL, simSerial);
    }

    @Override
    public void saveSimStatus(int val) {
        // Expects a SimCodeStatus ordinal, because getSimStatus indexes values() with it.
        saveIntegerValue(MVNO_SIM_STATUS, val);
    }

    @Override
    public void saveSimStatusSerialNumber(String newValue) {
        saveStringValue(MVNO_SIM_STATUS_SIM_SERIAL, newValue);
    }

    @Override
    public void saveSimStatusTimeStamp(long currentTime) {
        saveLongValue(MVNO_SIM_STATUS_TIMESTAMP, currentTime);
    }

    @Override
    public void saveSingleTicketCheck(boolean isSingleTicketCheck) {
        this.preferences
                .edit()
                .putBoolean(SETTING_SINGLE_TICKET_CHECK, isSingleTicketCheck)
                .apply();
    }

    @Override
    public void saveStickers(StickersEntitlement sticker) {
        // Uses the literal key stickers, shared with getCachedStickers. Once this is written,
        // getCachedStickers returns the saved packs instead of the bundled list.
        saveStringValue("stickers", new Gson().toJson(sticker));
    }


    @Override
    public void saveStreak(int newValue) {
        saveIntegerValue(TOP_UP_STREAK, newValue);
    }

    @Override
    public void saveStringValue(final String identifier, final String newValue)
    {
        // When called off the main thread, the write is posted to the main thread.
        synchronized (this)
        {
            // The synchronized block orders callers only around choosing and posting. A null
            // newValue makes putString remove the key, so later getStringValue calls return their
            // default.
            if (Looper.myLooper() != Looper.getMainLooper())
            {
                this.uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        preferences
                                .edit()
                                .putString(identifier, newValue)
                                .apply();
                    }
                });
            }
            else
            {
                preferences
                        .edit()
                        .putString(identifier, newValue)
                        .apply();
            }
        }
    }

    @Override
    public void saveTextToneUri(String uri) {
        // Writes directly from the caller's thread; getTextToneUri falls back to the bundled sound
        // while this key is absent.
        this.preferences
                .edit()
                .putString(SETTING_TEXT_TONE, uri)
                .apply();
    }

    /**
     * Saves the timestamp at which dataBalance has been fetched
     */
    @Override
    public void saveTimeStampDataBalance(long timeStamp) {
        saveLongValue(MVNO_DATA_BALANCE_TIMESTAMP, timeStamp);
    }

    @Override
    public void saveTopUpLastVisit(long newTime) {
        saveLongValue(TOP_UP_TIMESTAMP, newTime);
    }

    @Override
    public void saveUserTptnChangeCounter(double counterValue) {
        // Stored as long bits through saveDoubleValue and read back by
        // getCurrentTptnChangeCounter.
        saveDoubleValue(CURRENT_USER_TPTN_COUNT, counterValue);
    }

    @Override
    public void saveUserTptnNumber(String userTptn) {
        saveStringValue(CURRENT_USER_TPTN_NUMBER, userTptn);
    }

    @Override
    public void saveVerifiedEmailAddressStatus(int newValue) {
        saveIntegerValue(HAS_VERIFIED_EMAIL, newValue);
    }

    @Override
    public void saveVerifiedPhoneNumberStatus(int newValue) {
        saveIntegerValue(HAS_VERIFIED_PHONE, newValue);
    }

    @Override
    public void saveWelcomeImojiMessageViewed(boolean flag)
    {
        saveBooleanValue(IS_IMOJI_WELCOME_MESSAGE_VIEWED, flag);
    }


    @Override
    public void setAppBoyAppToAppBeaconSent(boolean newValue) {
        saveBooleanValue(IS_APP_TO_APP_BEACON_SENT, newValue);
    }

    @Override
    public void setAppBoySmsBeaconSent(boolean newValue) {
        saveBooleanValue(IS_SMS_BEACON_SENT, newValue);
    }

    @Override
    public void setBypassLock(final boolean bypassLockScreen)
    {
        saveBooleanValue(BYPASS_LOCK_SCREEN, bypassLockScreen);
    }

    @Override
    public void setEmergencyOptIn(final boolean on) {
        saveBooleanValue(SETTING_EMERGENCY_OPT_IN, on);
    }

    @Override
    public void setEmojiTonesVisible(boolean flag) {
        saveBooleanValue(EMOJI_TONES_VISIBLE, flag);
    }

    @Override
    public void setFirstVisitToCalls(boolean flag) {
        saveBooleanValue(VISITING_CALL_LOG_FIRST_TIME, flag);
    }

    @Override
    public void setForceBannersEnabled(boolean on) {
        saveBooleanValue(SETTING_FORCE_BANNERS, on);

    }

    @Override
    public void setFrehInstallNotificationShowed(boolean value) {
        // destroy reads this flag before clearing and writes it back, so it survives the wipe.
        saveBooleanValue(FRESH_INSTALL_NOTIFICATION, value);
    }


    /**
     * saves a flag for this number.
     * @param pstnNumber
     * @param flag
     */
    @Override
    public void setHasAcceptUnsupportedPSTNBanner(String pstnNumber, boolean flag) {
        // Overwrites the flag for this number and re-encodes the whole map; other numbers keep
        // their stored flags.
        HashMap<String, Boolean> acceptedUnsupportedPSTNList = getAcceptUnsupportedPSTNBannerList();
        acceptedUnsupportedPSTNList.put(pstnNumber, flag);
        Logger.debug(TAG, "setHasAcceptUnsupportedPSTNBanner, acceptedUnsupportedPSTNList: " + acceptedUnsupportedPSTNList);
        saveStringValue(ACCEPT_UNSUPPORTED_PSTN_BANNER_LIST, new Gson().toJson(acceptedUnsupportedPSTNList));
    }

    @Override
    public void setHasBeenAskedToFindFriends(Persona persona, final boolean hasBeenAskedToFindFriends) {
        // The persona file is resolved on the calling thread; the write then follows the same
        // main-thread posting rule as the other per-persona setters.
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs
                            .edit()
                            .putBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, hasBeenAskedToFindFriends)
                            .apply();
                }
            });
        } else {
            prefs.edit().putBoolean(PREFERENCES_ASKED_FOR_FIND_FRIENDS, hasBeenAskedToFindFriends).apply();
        }
    }

    @Override
    public void setHeadsUpEnabled(boolean enabled) {
        saveBooleanValue(HEADS_UP_ENABLED, enabled);
    }

    @Override
    public void setIsPreviewShownFirstTime(boolean flag) {
        saveBooleanValue(FIRST_TIME_STICKER_PREVIEW, flag);
    }

    @Override
    public void setIsStickerStoreFirstVisit(boolean flag) {
        saveBooleanValue(VISITING_STICKER_STORE_FIRST_TIME, flag);
    }


    @Override
    public void setIsStickerTrayFirstVisit(boolean isVisible) {
        saveBooleanValue(VISITING_STICKER_TRAY_FIRST_TIME, isVisible);
    }

    @Override
    public void setLifeLineFormSubmitted(boolean flag) {
        saveBooleanValue(KEY_LIFE_LINE_FORM_SUBMITTED, flag);
    }


    @Override
    public void setLogoutNotificationShowed(boolean value) {
        saveBooleanValue(LOGOUT_NOTIFICAITON, value);
    }

    @Override
    public void setMatchingDone(boolean value) {
        saveBooleanValue(CONTACTS_MATCHING_DONE, value);
    }

    @Override
    public void setGartaBexGoSimAlertActivityViewed(boolean flag) {
        saveBooleanValue(GARTABEX_GO_SIM_ALERT_ACTIVITY_VIEWED, flag);
    }

    @Override
    public void setPushType(int pushType) {
        // destroy calls this to write back the push type it read before clearing.
        saveIntegerValue(USER_DEVICE_PUSHTYPE, pushType);
    }


    /**
     * Saves the service ticket for the given persona and notifies the listeners.
     */
    @Override
    public void setTicket(final Persona persona, final String serviceTicket)
    {
        // Writes directly to the persona file, then calls every listener on the caller's thread
        // with the new ticket. Because apply() has already updated the in-memory map, a listener
        // that calls getTicket for this persona's jid sees the new value.
        Logger.debug(TAG, "saving ticket");
        getPersonaPreferences(persona).edit().putString(TICKET_SERVICE, serviceTicket).apply();
        this.reportTicketUpdater(serviceTicket);
    }

    @Override
    public void setTicketGrantingTicket(final Persona persona, final String newTgt) {
        // Unlike setTicket, this follows the main-thread posting rule and notifies no listener.
        final SharedPreferences prefs = getPersonaPreferences(persona);
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    prefs.edit().putString(TICKET_GRANTING, newTgt).apply();
                }
            });
        } else {
            prefs.edit().putString(TICKET_GRANTING, newTgt).apply();
        }
    }

    @Override
    public void setUserOptedIn(boolean hasUserOptedIn) {
        saveBooleanValue(HAS_OPT_IN_MAKE_IT_FREE, hasUserOptedIn);
    }


    @Override
    public void setUserSeenNoBalanceInfo(boolean hasUserSeenNoBalanceInfo) {
        saveBooleanValue(HAS_SEEN_NO_BALANCE_INFORMATION_ONCE, hasUserSeenNoBalanceInfo);
    }

    @Override
    public void setWefiEnabled(boolean wefi) {
        saveBooleanValue(SETTING_WEFI_ENABLED, wefi);
    }

    /**
     * Notifies the listeners of the fresh service ticket.
     *
     * @param newTicket the fresh service ticket.
     */

    private void reportTicketUpdater(final String newTicket) {
        // Iterates the plain ArrayList directly. A listener that registers or unregisters during
        // the callback causes ConcurrentModificationException.
        for (final StorageListener storageListener : listeners) {
            storageListener.onServiceTicketChanged(newTicket);
        }
    }

    /**
     * Unregister a Storage update listener
     */
    @Override
    public void unregisterStorageListener(final StorageListener storageListener) {
        // Removing a listener that is not in the list has no effect.
        if (listeners.contains(storageListener)) {
            listeners.remove(storageListener);
        }
    }
}
