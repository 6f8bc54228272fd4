/*
 * Gives read access to remote configuration: getters by key for each value type, and named getters
 * for links, texts, feature flags and limits. Listeners registered here are told when a
 * configuration fetch has finished. Because it is Destroyable, its owner can destroy the service.
 */
package com.gartabex.configuration;

import com.gartabex.npi.Destroyable;

/**
 * Remote configuration values and the links, flags and limits read from them.
 */
public interface FirebaseConfigService extends Destroyable {

    int getBlockingMaxContactMethods();

    /**
     * The typed getters look up one value by its key; each named getter below returns one
     * particular setting.
     */
    boolean getBooleanValue(String key);

    double getDoubleValue(String key);

    float getFloatValue(String key);

    int getIntegerValue(String key);

    String getInviteBannerBody();

    String getInviteBannerTitle();

    String getLifeLineOffersLink();

    int getLoginNotificationTimeout();

    int getLogoutNotificationTimeout();

    long getLongValue(String key);

    String getMaintenanceModeText();

    int getMaxConvoRecepients();

    /**
     * Takes a locale and returns the integer limit configured for it.
     */
    int getMaxNptnChangeForLocale(String locale);

    String getMvnoAccountSupportUrl();

    String getMvnoCurrentMonthlyPrice();

    String getMvnoManageAccountAddDataUrl();

    String getMvnoManageAccountAddLineUrl();

    String getMvnoManageAccountGetHelpUrl();

    String getMvnoManageAccountLearnMoreUrl();

    String getMvnoManageAccountManageAccountUrl();

    String getMvnoManageAccountRestartUrl();

    String getMvnoProspectiveUserGetNpGoUrl();

    String getMvnoProspectiveUserLearnMoreUrl();

    String getMvnoSimActivationGetSimUrl();

    String getMvnoSimActivationInstallGuideUrl();

    boolean getRewardedVideoEnabled();

    /**
     * Returns the SKU id configured for a pair of group and name.
     */
    String getSkuID(String skuGroup, String skuName);

    String getStringValue(String key);

    String getUpdateStringUrl();

    Object getUpdateType();

    String getWebLinkAbout();

    String getWebLinkFaq();

    String getWebLinkForgotPassword();

    String getWebLinkInvite();

    String getWebLinkLicenses();

    String getWebLinkRecaptcha();

    String getWebLinkRecaptchaValidate();

    String getWebLinkSupport();

    String getWebLinkTerms();

    boolean isCutOutsShelfEnabled();

    boolean isEarningLedgerEnabled();

    boolean isForceRecaptcha();

    boolean isIapConsumablesEnabled();

    boolean isLifeLineFormEnabled();

    boolean isMaintenanceModeEnabled();

    boolean isNPGoActivationEnabled();

    boolean isWalkThroughInviteEnabled();

    /**
     * Listeners added here hear onFireBaseConfigurationLoaded or
     * onFireBaseConfigurationLoadingFailed; unregisterFireBaseConfigurationListener removes them.
     */
    void registerFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener);

    boolean shouldAutoPost();

    void syncConfig();

    void unregisterFireBaseConfigurationListener(FireBaseConfigurationListener fireBaseConfigurationListener);
}
