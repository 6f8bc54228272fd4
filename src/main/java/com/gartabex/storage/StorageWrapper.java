/*
 * Declares the storage contract for the app's settings, cached server responses, counters and
 * one-time flags. Most values are exposed as a matching save and get (or set and is) pair over the
 * same entry. Many entries are global, while others take a Persona, a User or a jid, so each
 * account or conversation keeps its own value. Typed save and get methods keyed by a free String
 * sit beside the named ones, with defaults supplied by the caller on most reads. Listeners
 * registered here receive a ticket string through the nested callback interface.
 */
package com.gartabex.storage;

import com.neovisionaries.i18n.CountryCode;
import com.gartabex.billing.Order;
import com.gartabex.data.Persona;
import com.gartabex.data.User;
import com.gartabex.mvno.MvnoService.SimCodeStatus;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.responses.StickersEntitlement;
import com.gartabex.npi.Destroyable;
import com.gartabex.user.UserService;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extending Destroyable means every implementation must also meet that interface's teardown
 * contract, alongside the storage methods below.
 */
public interface StorageWrapper extends Destroyable {

    /**
     * Written as a StickersEntitlement object and read back as the same type through
     * getCachedStickers.
     */
    void saveStickers(StickersEntitlement stickerList);

    StickersEntitlement getCachedStickers();

    void saveMyStickerDetails(String myStickerDetails);

    String getMyStickerDetails();

    void saveRawEmojitones(String emojitonesResponseString);

    String getRawEmojitones();

    void saveEmojitonesTag(String tag);

    String getEmojitonesTag();

    void saveEmojitonesTimestamp(long timeStamp);

    long getEmojitonesTimeStamp();

    void saveLastStickersTimeStamp(long timeStamp);

    /**
     * Reads the value written by saveLastStickersTimeStamp; the two names differ, so search for
     * both when tracing uses.
     */
    long getLasStickersTimeStamp();

    void saveLastMatchTimeStamp(long timeStamp);

    long getLastMatchTimeStamp();

    void saveProductsLoadedTimeStamp(long timeStamp);

    long getProductLoadedTimestamp();

    void setMatchingDone(boolean isMatchingDone);

    boolean isMatchingDone();

    /**
     * Each String key maps to a list of strings; no matching save method is declared here, so
     * callers only read these rules.
     */
    HashMap<String, ArrayList<String>> getEmojiRules();

    boolean isPushEnabled();

    String getCurrentTheme();

    void saveCurrentTheme(String theme);

    String getCurrentFABColor();

    void saveNewFABColor(String currentFABColor);

    int getAppVersion();

    void saveAppVersion(int appVersion);

    String getAppPackageVersion();

    String getPackageName();

    String getDeviceModel();

    /**
     * Takes a Persona, so the returned device id may differ between personas on the same device.
     */
    String getDeviceId(Persona persona);

    int getStreakCount();

    void saveStreak(int streakCount);

    void saveSimStatusTimeStamp(long simStatusTimeStamp);

    long getSimStatusTimeStamp();

    /**
     * The status is saved as an int through saveSimStatus but read back as a SimCodeStatus, so the
     * stored int must map onto that enum when read.
     */
    SimCodeStatus getSimStatus();

    void saveSimStatus(int simStatus);

    /**
     * This counter and getSuccessfulMessages have no direct setter; they change only through the
     * increase and reset methods below.
     */
    int getSuccessfulCalls();

    int getSuccessfulMessages();

    void setWefiEnabled(boolean isEnabled);

    boolean isWefiEnabled();

    void increaseRateUsShowed();

    void increaseSuccessfulCall();

    void increaseSuccessfulMessage();

    void resetSuccessfulCalls();

    void resetSuccessfulMessages();

    int getRateUsShowed();

    /**
     * Takes no argument, so the implementation chooses the time that getRateUsTimeStamp later
     * returns.
     */
    void saveRateUsTimeStamp();

    long getRateUsTimeStamp();

    boolean isFirstVisitToCalls();

    void setFirstVisitToCalls(boolean isFirstVisit);

    void saveIsAdSupportedShown(boolean isEnable);

    boolean isAdSupportedShown();

    void saveAppToAppMigration(boolean isEnable);

    boolean isAppToAppMigration();

    void saveAppToGroupMigration(boolean isEnable);

    boolean isAppToGroupMigration();



    /**
     * Gives the most up to date JSON configuration to use.
     */
    String getSavedConfiguration();

    /**
     * saveConfiguration takes only the JSON string, so this timestamp is set on the storage side
     * when a configuration is saved.
     */
    long getSavedConfigurationTimeStamp();

    void saveConfiguration(String configuration);

    UrlHelper.Environments getEnvironment();

    void saveEnvironment(UrlHelper.Environments environment);

    /**
     * The parameter is named personaId but typed Persona, matching the Persona key used by
     * saveEntitlementTranslations.
     */
    String getEntitlementTranslations(Persona personaId);

    void saveEntitlementTranslations(Persona persona, String entitlementTranslationString);

    void saveGcmPushToken(String token);

    String getGcmPushToken();

    boolean enableWakeScreen();

    void saveEnableWakeScreen(boolean isEnable);

    boolean enableVibrateOnRinging();

    void saveEnableVibrateOnRinging(boolean isEnable);

    boolean enableVibrateOnNewMessage();

    void saveEnableVibrateOnNewMessage(boolean isEnable);

    String getTextToneUri();

    void saveTextToneUri(String textToneUri);

    String getRingtone();

    void saveRingtone(String ringtoneType);

    HashMap<String, Integer> getPushNotificationsMapping();

    /**
     * Replaces the whole mapping at once; getPushNotificationsMapping returns it as a HashMap from
     * String to Integer.
     */
    void savePushNotificationsMapping(final HashMap<String, Integer> pushMappingObject);

    void enableForceInvalidPushToken(boolean enable);

    boolean isForceInvalidPushToken();

    void enableForceEmptyPushToken(boolean enable);

    boolean isForceEmptyPushToken();

    boolean isForceBannersEnabled();

    void setForceBannersEnabled(boolean enabled);

    long getCallConnectedTime();

    void saveCallConnectedTime(final long callConnectedTime);

    /**
     * Despite its name this only reads the flag; saveEnableQuickReply writes it. The same holds
     * for the other boolean getters here that begin with enable.
     */
    boolean enableQuickReply();

    /**
     * Writes the flag that isEmojiReplacementEnable reads.
     */
    void enableEmojiRepalcement(boolean isEnable);

    boolean isEmojiReplacementEnable();

    void saveEnableQuickReply(boolean isEnable);

    String getCurrentNetworkOperator();

    void saveCurrentNetworkOperator(String nwOperator);

    int getCurrentPhoneType();

    void saveCurrentPhoneType(int phoneType);

    int getCurrentSimState();

    void saveCurrentSimState(int simState);

    boolean isLogoutNotificationShowed();

    void setLogoutNotificationShowed(boolean isLogoutNotificationShowed);

    boolean isFreshInstallNotificationShowed();

    /**
     * Writes the flag read by isFreshInstallNotificationShowed.
     */
    void setFrehInstallNotificationShowed(boolean isShowed);

    boolean isStickerStoreFirstVisit();

    void setIsStickerStoreFirstVisit(boolean isFirstTime);

    void saveInvitePrompt(boolean isInvitePromptShowed);

    /**
     * Maps each jid to an Integer; entries are added one jid at a time through
     * saveDeclineInviteBannerList and cleared through resetDeclinedInviteBannerList.
     */
    HashMap<String, Integer> getDeclinedInviteBannerList();

    void saveDeclineInviteBannerList(final String jid);

    void resetDeclinedInviteBannerList(final String jid);

    HashMap<String, Integer> getAcceptInviteBannerList();

    void saveAcceptInviteBannerList(final String jid);

    void resetAcceptedInviteBannerList(final String jid);

    /**
     * Keyed by group jid; each add call stores the whole list of numbers for that group, and
     * remove drops the group's entry.
     */
    HashMap<String, List<String>> getGroupUnsupportedPSTNList();

    void addGroupUnsupportedPSTNList(final String groupJid, final List<String> pstnNumbers);

    void removeGroupUnsupportedPSTNList(final String groupJid);

    HashMap<String, Boolean> getAcceptUnsupportedPSTNBannerList();

    /**
     * One Boolean per sender jid, read back through getAcceptUnsupportedPSTNBannerList.
     */
    void setHasAcceptUnsupportedPSTNBanner(final String fromJid, final boolean hasShownBanner);

    void removeHasAcceptUnsupportedPSTNBanner(final String fromJid);

    String getCurrentMvnoStatus();

    void saveCurrentMvnoStatus(String mvnoStatus);

    boolean enabledInvitePrompt();

    /**
     * This and the per-persona methods below keep separate values for each Persona, so switching
     * accounts does not share these flags or timestamps.
     */
    boolean hasMessages(Persona persona);

    void saveHasMessages(Persona persona, boolean hasMessages);

    boolean hasCallLogs(Persona persona);

    void saveHasCallLogs(Persona persona, boolean hasCallLogs);

    void addGifSearchHistory(Persona persona, String query);

    ArrayList<String> getGifSearchHistory(Persona persona);

    boolean hasBeenGifOptIn(Persona persona);

    void saveHasBeenGifOptIn(Persona persona, boolean hasBeenGifOptIn);

    boolean hasBeenAskedToFindFriends(Persona persona);

    void setHasBeenAskedToFindFriends(Persona persona, boolean hasBeenAsked);

    void saveLastHistoryQueryTimestamp(Persona persona, long timestamp);

    long getLastHistoryQueryTimestamp(Persona persona);

    void saveLastCallLogQueryTimestamp(Persona persona, long timestamp);

    long getLastCallLogQueryTimestamp(Persona persona);

    void saveNetworkQueryForMessagesMade(Persona persona, boolean hasBeenDone);

    boolean hasNetworkQueryForMessagesBeenMade(Persona persona);

    void saveNetworkQueryForCallLogsMade(Persona persona, boolean hasBeenDone);

    boolean hasNetworkQueryForCallsLogsBeenMade(Persona persona);

    boolean isPreviewShownFirstTime();

    void setIsPreviewShownFirstTime(boolean isShownFirstTime);

    int getVerifiedEmailAddressStatus();

    void saveVerifiedEmailAddressStatus(int status);

    int getVerifiedPhoneNumberStatus();

    void saveVerifiedPhoneNumberStatus(int status);

    void enableFrequentContacted(boolean enable);

    boolean isEnabledFrequentContacted();

    void setEmergencyOptIn(boolean isOptedIn);

    boolean hasEmergencyOptIn();

    void setUserOptedIn(boolean isOptedIn);

    boolean hasUserOptInMakeItFree();

    int getPushType();

    /**
     * Stored as an int, the same type UserService takes as pushType when registering, updating or
     * logging out a device.
     */
    void setPushType(int pushType);

    void saveSimSerial(String simSerial);

    String getSimSerial();

    void saveIMSI(String imsi);

    String getIMSI();

    void saveSimStatusSerialNumber(String simStatusSerialNumber);

    /**
     * Reads the value written by saveSimStatusSerialNumber.
     */
    String getSimSatusSerialNumber();

    String getCurrentUserTptnNumber();

    void saveUserTptnNumber(String userTptnNumber);

    /**
     * The change counter is held as a double on both the read and the write side.
     */
    double getCurrentTptnChangeCounter();

    void saveUserTptnChangeCounter(double userTptnChangeCounter);

    void saveMerchantTabBadge(int badgeValue);

    int getMerchantTabBadge();

    boolean areEntitlementChecksEnabled();

    void saveEntitlementCheck(boolean enabled);

    /**
     * This overload takes no value, unlike saveAppVersion(int), so the version it stores is chosen
     * by the implementation.
     */
    void saveAppVersion();

    void enableStickerPreview(boolean enabled);

    boolean isStickerPreviewEnabled();

    void saveImojiSearchTrayEnabled(boolean enabled);

    boolean isImojiSearchTrayEnabled();

    boolean isAppBoyAppToAppBeaconSent();

    void setAppBoyAppToAppBeaconSent(boolean val);

    boolean isAppBoySmsBeaconSent();

    void setAppBoySmsBeaconSent(boolean val);

    boolean enableNotifications();

    void saveEnableNotifications(boolean isEnable);

    String getBundleConfiguration();

    boolean isBypassLock();
    void setBypassLock(boolean isEnabled);


    boolean isEmojiTonesVisible();
    void setEmojiTonesVisible(boolean isEnabled);

    boolean isHeadsUpEnabled();
    void setHeadsUpEnabled(boolean isEnabled);
    /**
     * Writes the flag that isSingleTicketCheck reads.
     */
    void saveSingleTicketCheck(boolean enabled);

    /**
     * Checks if this is the first time user runs the application
     *
     * @return boolean value for isFirstLaunch
     */
    boolean isFirstLaunch();

    /**
     * Saves whether this is the first launch
     *
     * @param isFirstLaunch can be true or false which indicates first launch
     */
    void saveIsFirstLaunch(boolean isFirstLaunch);

    boolean isEmojitoneTutorialShown();
    /**
     * Writes the flag read by isEmojitoneTutorialShown.
     */
    void saveIsEmojitonTutorialdShown(boolean shown);

    void saveDoubleValue(String key, double value);

    /**
     * The default is declared as a long; Java widens it to double when it is returned.
     */
    double getDoubleValue(String key, long defaultValue);

    void saveLongValue(String key, long value);

    long getLongValue(String key, long defaultValue);

    void saveStringValue(String key, String value);

    String getStringValue(String key);

    /**
     * Unlike the one-argument overload above, the caller supplies what comes back when the key
     * holds no string.
     */
    String getStringValue(String key, String defaultValue);

    void saveCurrentAdFreeStatus(int adFreeStatus);

    int getCurrentAdFreeStatus();

    void saveBooleanValue(final String key, final boolean value);

    boolean getBooleanValue(final String key, final boolean defaultValue);

    void saveIntegerValue(final String key, final int value);

    int getIntegerValue(final String key, final int defaultValue);

    /**
     * This save the account country code
     */
    void saveCountryCode(final String countryCode);
    /**
     * This save the ICC code that we got from address book
     */
    void saveAddressBookCountryCode(final String addressBookICC);
    /**
     * Returns the address-book code as a plain String, while getCountryCode returns the account
     * country as a CountryCode enum and needs a UserService argument.
     */
    String getAddressBookCountryCode();

    /**
     * Returns the user's country code.
     */
    CountryCode getCountryCode(UserService userService);

    void saveLastKnownLocation(Object locationPlain);

    /**
     * Typed as Object on both sides, so callers must cast the result to whatever type they saved.
     */
    Object getLastKnownLocation();

    void saveMessageSignatureText(String messageSignatureText);
    String getMessageSignatureText();
    void saveMessageSignatureEnabled(boolean isEnabled);
    boolean isMessageSignatureEnabled();

    /**
     * If user upgrading to a newer version
     */
    boolean isUpgrade();

    /**
     * If the layer for migration needs to be loaded
     */
    boolean isMigration();

    /**
     * Writes the flag that isMigration reads; isUpgrade has no setter in this contract.
     */
    void saveMigration(boolean val);

    long getTopUpLastVisit();

    void saveTopUpLastVisit(long topUpLastVisit);

    int getDataBalance();

    void saveDataBalance(int dataBalance);

    long getTimeStampDataBalance();

    void saveTimeStampDataBalance(long timeStamp);

    boolean isLifeLineFormSubmitted();

    void setLifeLineFormSubmitted(boolean lifeLineFormSubmitted);

    /**
     * Tickets are written with a Persona but read with a String, so the string passed to
     * getTicketGrantingTicket must identify the same persona the setter stored.
     */
    void setTicketGrantingTicket(Persona persona, String tgt);

    String getTicketGrantingTicket(String personaId);

    void setTicket(Persona persona, String ticket);

    /**
     * Reads take a String named service, while setTicket writes with a Persona.
     */
    String getTicket(String service);

    /**
     * The ticket sent with requests to the Plumbus slide image server, or null when none is stored.
     */
    String getSsoTicket();

    boolean isSingleTicketCheck();

    /**
     * Returns true if the sticker tray is visited for the first time
     */
     boolean isStickerTrayFirstVisit();

     /**
      * Sets whether the sticker tray opened for the first time or not
      */
     void setIsStickerTrayFirstVisit(boolean isInTransition);

    /**
     * Returns true if user has seen no balance dialog
     */
    boolean hasUserSeenNoBalanceInfo();

    /**
     * Sets whether the user seen no balance dialog
     */
    void setUserSeenNoBalanceInfo(boolean userSeenNoBalanceInfo);

    /**
     * Returns true if user has been to the GoSim Activity
     */
    boolean isGartaBexGoSimAlertActivityViewed();

    /**
     * Sets whether the user has viewed the GoSim Activity
     */
    void setGartaBexGoSimAlertActivityViewed(boolean isGoSimActivityViewed);

    /**
     * Returns true if user has seen the welcome screen
     */
    boolean isWelcomeImojiMessageViewed();

    /**
     * Writes the flag read by isWelcomeImojiMessageViewed.
     */
    void saveWelcomeImojiMessageViewed(boolean welcomeImojiMessageViewed);

    /**
     * To save last logged in persona identifier
     */
    void saveLastLoggedInPersonaIdentifier(Persona persona);

    /**
     * Returns the last logged in persona identifier
     */
    String getLastLoggedInPersonaIdentifier();

    void saveFailedBillingInformationForUser(User user, Map<String, Order> failedOrders);

    /**
     * The caller passes a java.lang.reflect.Type because the generic Map type is erased at runtime
     * and cannot be recovered from the return type alone.
     */
    Map<String, Order> getSavedFailedPurchaseInformation(User user, Type type);

    void saveFailedPurchaseRegistrationsForUser(User user, Map<String, Order> failedRegistrations);

    /**
     * Returns a ConcurrentHashMap even though the matching save method accepts any Map.
     */
    ConcurrentHashMap<String, Order> getSavedFailedPurchaseRegistrations(User user, Type type);

    /**
     * Listeners added here receive onServiceTicketChanged; pair each registration with
     * unregisterStorageListener.
     */
    void registerStorageListener(StorageListener storageListener);

    void unregisterStorageListener(StorageListener storageListener);

    /**
     * Nested in an interface, so it is implicitly public and static and can be implemented without
     * a StorageWrapper instance.
     */
    interface StorageListener {
        /**
         * The single callback, which receives the ticket as a String.
         */
        void onServiceTicketChanged(String ticket);
    }
}
