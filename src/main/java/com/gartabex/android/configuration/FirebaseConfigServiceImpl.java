/*
 * Wraps Firebase Remote Config for the rest of the app. The constructor gets an instance only when
 * a FirebaseApp exists, installs the XML defaults, picks a cache expiration and starts a fetch
 * straight away. When the fetch completes, the fetched values are activated and every registered
 * listener is told on the UI thread whether loading worked. Typed getters read values by key, and
 * each named accessor maps to one fixed key string. Without an instance, every getter returns
 * false, 0 or an empty string instead of failing.
 */
package com.gartabex.android.configuration;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.gartabex.android.R;
import com.gartabex.configuration.FireBaseConfigurationListener;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class FirebaseConfigServiceImpl implements FirebaseConfigService, Destroyable
{
    private static String TAG = FirebaseConfigServiceImpl.class.getSimpleName();
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private Context mContext;
    /**
     * Passed to fetch as seconds. It stays 0 when no Remote Config instance exists, but syncConfig
     * does nothing then anyway.
     */
    private long cacheExpiration = 0;
    /**
     * Filled by register and emptied by destroy. No duplicate check is made, so a listener added
     * twice is called twice per fetch.
     */
    private final List<FireBaseConfigurationListener> fireBaseConfigurationListeners;
    /**
     * Used to post listener callbacks, because the fetch completion does not run them on the UI
     * thread itself.
     */
    private UIHandler uiHandler;

    // update params
    private static String KEY_APP_UPDATE_TYPE = "app_update_type";
    /**
     * The ordinal is the integer stored under KEY_APP_UPDATE_TYPE: 0 None, 1 Optional, 2 Required.
     * Reordering these constants changes how stored values are read.
     */
    private enum UpdateType
    {
        None, Optional, Required
    }
    private static String KEY_APP_UPDATE_URL = "app_update_url";
    private static String KEY_LAST_SEEN_AUTO_POST = "last_seen_auto_post";

    /**
     * Composed keys expand in full, e.g. KEY_MVNO_SETTINGS_URL_AC_SUPPORT is
     * "mvno_settings_url_ac_support".
     */
    private static String MVNO_SETTINGS_PREFIX = "mvno_settings_";
    private static String KEY_MVNO_SETTINGS_CURRENT_MONTHLY_PRICE = MVNO_SETTINGS_PREFIX + "current_monthly_price";

    // urls
    private static String MVNO_SETTINGS_URL_PREFIX = MVNO_SETTINGS_PREFIX + "url_";
    private static String KEY_MVNO_SETTINGS_URL_PU_LEARN_MORE = MVNO_SETTINGS_URL_PREFIX + "pu_learn_more";
    private static String KEY_MVNO_SETTINGS_URL_PU_GET_NPGO = MVNO_SETTINGS_URL_PREFIX + "pu_get_npgo";
    private static String KEY_MVNO_SETTINGS_URL_SA_INSTALL_GUIDE = MVNO_SETTINGS_URL_PREFIX + "sa_install_guide";
    private static String KEY_MVNO_SETTINGS_URL_SA_GET_SIM = MVNO_SETTINGS_URL_PREFIX + "sa_get_sim";
    private static String KEY_MVNO_SETTINGS_URL_AC_SUPPORT = MVNO_SETTINGS_URL_PREFIX + "ac_support";
    private static String KEY_MVNO_SETTINGS_URL_MA_ADD_LINE = MVNO_SETTINGS_URL_PREFIX + "ma_add_line";
    private static String KEY_MVNO_SETTINGS_URL_MA_ADD_DATA = MVNO_SETTINGS_URL_PREFIX + "ma_add_data";
    private static String KEY_MVNO_SETTINGS_URL_MA_MANAGE_ACCOUNT = MVNO_SETTINGS_URL_PREFIX + "ma_manage_account";
    private static String KEY_MVNO_SETTINGS_URL_MA_GET_HELP = MVNO_SETTINGS_URL_PREFIX + "ma_get_help";
    private static String KEY_MVNO_SETTINGS_URL_MA_LEARN_MORE = MVNO_SETTINGS_URL_PREFIX + "ma_learn_more";
    private static String KEY_MVNO_SETTINGS_URL_MA_RESTART = MVNO_SETTINGS_URL_PREFIX + "ma_restart";

    // walkthrough
    private static String KEY_WALKTHROUGH_SETTINGS_INVITE_ENABLED = "walkthrough_settings_invite_enabled";

    // convo feature settings
    private static String KEY_COMPOSE_SETTINGS_MAX_RECIPIENTS = "compose_settings_max_recipients";

    // nptn
    private static String KEY_NPTN_SETTINGS_FORCE_RECAPTCHA = "nptn_settings_force_recaptcha";

    // login/logout notification
    private static String KEY_LOGIN_NOTIFICATION_TIMEOUT = "user_login_notification_timeout";
    private static String KEY_LOGOUT_NOTIFICATION_TIMEOUT = "user_logout_notification_timeout";

    /**
     * Ends in an underscore because a lowercased locale or the word "default" is appended at
     * lookup time.
     */
    private static String KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES = "nptn_settings_max_nptn_changes_";
    /**
     * Combined with a group and a SKU name in getSkuID to form the full key.
     */
    private static String SKUGROUP_PREFIX = "skugroup_";

    // Convo View SMS invite
    private static String KEY_INVITE_BANNER_TITLE = "convo_sms_invite_title";
    private static String KEY_INVITE_BANNER_BODY = "convo_sms_invite_body";

    private static String KEY_REWARDED_VIDEO_ENABLED = "rewarded_video_enabled";
    private static String KEY_NPGO_ACTIVATION_ENABLED = "npgo_activation_enabled";
    private static String KEY_IAP_CONSUMABLES_ENABLED = "iap_consumables_enabled";
    private static String KEY_BLOCKING_MAX_CONTACT_METHODS = "blocking_max_contact_methods";
    private static String KEY_CUTOUTS_SHELF_ENABLED = "cutouts_shelf_enabled";
    private static String KEY_MAINTENANCE_MODE_ENABLED = "maintenance_mode_enabled";
    private static String KEY_MAINTENANCE_MODE_TEXT = "maintenance_mode_message";
    private static String KEY_LIFE_LINE_FORM_ENABLED = "lifeline_form_more_menu_item_enabled";
    private static String KEY_LIFE_LINE_COMING_SOON_LINK = "lifeline_form_coming_soon_link";
    private static final String KEY_EARNING_LEDGER_ENABLED = "balance_history_enabled";

    private static String KEY_WEB_LINK_TERMS = "web_link_terms";
    private static String KEY_WEB_LINK_FORGOT_PASSWORD = "web_link_forgot_password";
    private static String KEY_WEB_LINK_FAQ = "web_link_faq";
    private static String KEY_WEB_LINK_ABOUT = "web_link_about";
    private static String KEY_WEB_LINK_LICENSES = "web_link_licenses";
    private static String KEY_WEB_LINK_SUPPORT = "web_link_support";
    private static String KEY_WEB_LINK_RECAPTCHA = "web_link_recaptcha";
    private static String KEY_WEB_LINK_RECAPTCHA_VALIDATE = "web_link_recaptcha_validate";
    private static String KEY_WEB_LINK_INVITE = "web_link_invite";

    public FirebaseConfigServiceImpl( Context context, UIHandler uiHandler )
    {
        mContext = context;
        this.uiHandler = uiHandler;
        Logger.debug( TAG, "FirebaseApp.getApps(mContext).isEmpty(): " + FirebaseApp.getApps( mContext ).isEmpty() );
        // FirebaseRemoteConfig.getInstance needs an initialised default FirebaseApp, so it is only
        // attempted when one exists. Failures are logged and leave the field null.
        if ( !FirebaseApp.getApps( mContext ).isEmpty() )
        {
            try
            {
                mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            }
            catch ( Exception ex )
            {
                Logger.error( TAG, ex );
            }
        }

        // Developer mode is set off, which keeps cacheExpiration at 3600 in the check below unless
        // the library reports otherwise.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled( false ).build();

        if ( null != mFirebaseRemoteConfig )
        {
            mFirebaseRemoteConfig.setConfigSettings( configSettings );
            // Defaults are installed before any fetch, so getters return the XML values until
            // fetched values are activated.
            mFirebaseRemoteConfig.setDefaults( R.xml.remote_config_defaults );
            // One hour: a fetch within this many seconds of the last successful one is answered
            // from the cache.
            cacheExpiration = 3600;

            if ( mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() )
            {
                cacheExpiration = 0;
            }
        }

        // Created before syncConfig so the list exists when the asynchronous completion iterates
        // it.
        fireBaseConfigurationListeners = new ArrayList<>();

        Logger.debug( TAG, "cacheExpiration: " + cacheExpiration );

        // The fetch is asynchronous. Listeners registered after construction but before it
        // completes still get the result, while later ones get nothing until the next syncConfig.
        syncConfig();
    }

    /**
     * Posts one runnable per listener. Each listener is captured when the loop runs, so a listener
     * removed after posting still gets its queued callback.
     */
    private void reportConfigurationLoadedOrLoadFailed( final boolean loaded )
    {
        for ( final FireBaseConfigurationListener fireBaseConfigurationListener : fireBaseConfigurationListeners )
        {
            uiHandler.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    if ( loaded )
                    {
                        fireBaseConfigurationListener.onFireBaseConfigurationLoaded();
                    }
                    else
                    {
                        fireBaseConfigurationListener.onFireBaseConfigurationLoadingFailed();
                    }
                }
            } );
        }
    }

    @Override
    public void destroy()
    {
        // Synchronizes on the list itself. Register, unregister and the notify loop do not take
        // this lock.
        synchronized ( fireBaseConfigurationListeners )
        {
            fireBaseConfigurationListeners.clear();
        }
    }

    @Override
    public int getBlockingMaxContactMethods()
    {
        return getIntegerValue( KEY_BLOCKING_MAX_CONTACT_METHODS );
    }

    @Override
    public boolean getBooleanValue( String key )
    {
        // Falls back to false when Firebase was not available at construction, which matches a key
        // with no value.
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getBooleanValue(String key): " + mFirebaseRemoteConfig.getBoolean( key ) );
            return mFirebaseRemoteConfig.getBoolean( key );
        }

        return false;
    }

    @Override
    public double getDoubleValue( String key )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getDoubleValue(String key): " + mFirebaseRemoteConfig.getDouble( key ) );
            return mFirebaseRemoteConfig.getDouble( key );
        }

        return 0;
    }

    @Override
    public float getFloatValue( String key )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getFloatValue(String key): " + ( float ) mFirebaseRemoteConfig.getDouble( key ) );
            // The double is narrowed to float, so precision beyond about seven significant digits
            // is lost.
            return ( float ) mFirebaseRemoteConfig.getDouble( key );
        }

        return 0;
    }

    @Override
    public int getIntegerValue( String key )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getIntegerValue(String key): " + ( int ) mFirebaseRemoteConfig.getLong( key ) );
            // The long is cast to int, which keeps only the low 32 bits. For example, 4294967297
            // becomes 1.
            return ( int ) mFirebaseRemoteConfig.getLong( key );
        }

        return 0;
    }

    @Override
    public String getInviteBannerBody()
    {
        return getStringValue( KEY_INVITE_BANNER_BODY );
    }

    @Override
    public String getInviteBannerTitle()
    {
        return getStringValue( KEY_INVITE_BANNER_TITLE );
    }

    @Override
    public String getLifeLineOffersLink()
    {
        return getStringValue( KEY_LIFE_LINE_COMING_SOON_LINK );
    }

    @Override
    public int getLoginNotificationTimeout()
    {
        return getIntegerValue( KEY_LOGIN_NOTIFICATION_TIMEOUT );
    }

    @Override
    public int getLogoutNotificationTimeout()
    {
        return getIntegerValue( KEY_LOGOUT_NOTIFICATION_TIMEOUT );
    }

    @Override
    public long getLongValue( String key )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getLong(key): " + mFirebaseRemoteConfig.getLong( key ) );
            return mFirebaseRemoteConfig.getLong( key );
        }

        return 0;
    }

    @Override
    public String getMaintenanceModeText()
    {
        return getStringValue( KEY_MAINTENANCE_MODE_TEXT );
    }

    @Override
    public int getMaxConvoRecepients()
    {
        return getIntegerValue( KEY_COMPOSE_SETTINGS_MAX_RECIPIENTS );
    }

    @Override
    public int getMaxNptnChangeForLocale( String locale )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            // For example, locale "en_US" gives key "nptn_settings_max_nptn_changes_en_us". A null
            // locale throws NullPointerException here.
            String key = KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + locale.toLowerCase();
            FirebaseRemoteConfigValue remoteConfigValue = mFirebaseRemoteConfig.getValue( key );
            // A static source means neither a fetched value nor a default exists for this locale's
            // key, so the "default" entry is read instead.
            if ( remoteConfigValue != null )
            {
                // no value for this locale, fall back to the default entry
                if ( remoteConfigValue.getSource() == FirebaseRemoteConfig.VALUE_SOURCE_STATIC )
                {
                    return getIntegerValue( KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default" );
                }
                else
                {
                    return getIntegerValue( key );
                }
            }
            // Reached only if getValue returned null, and uses the same fallback key.
            return getIntegerValue( KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default" );
        }
        // Without an instance, getIntegerValue returns 0 for this key too.
        return getIntegerValue( KEY_NPTN_SETTINGS_MAX_NPTN_CHANGES + "default" );
    }

    @Override
    public String getMvnoAccountSupportUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_AC_SUPPORT );
    }

    @Override
    public String getMvnoCurrentMonthlyPrice()
    {
        return getStringValue( KEY_MVNO_SETTINGS_CURRENT_MONTHLY_PRICE );
    }

    @Override
    public String getMvnoManageAccountAddDataUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_ADD_DATA );
    }

    @Override
    public String getMvnoManageAccountAddLineUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_ADD_LINE );
    }

    @Override
    public String getMvnoManageAccountGetHelpUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_GET_HELP );
    }

    @Override
    public String getMvnoManageAccountLearnMoreUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_LEARN_MORE );
    }

    @Override
    public String getMvnoManageAccountManageAccountUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_MANAGE_ACCOUNT );
    }

    @Override
    public String getMvnoManageAccountRestartUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_MA_RESTART );
    }

    @Override
    public String getMvnoProspectiveUserGetNpGoUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_PU_GET_NPGO );
    }

    @Override
    public String getMvnoProspectiveUserLearnMoreUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_PU_LEARN_MORE );
    }

    @Override
    public String getMvnoSimActivationGetSimUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_SA_GET_SIM );
    }

    @Override
    public String getMvnoSimActivationInstallGuideUrl()
    {
        return getStringValue( KEY_MVNO_SETTINGS_URL_SA_INSTALL_GUIDE );
    }

    @Override
    public boolean getRewardedVideoEnabled()
    {
        return getBooleanValue( KEY_REWARDED_VIDEO_ENABLED );
    }

    @Override
    public String getSkuID( String skuGroup, String sku_name )
    {
        // Only the SKU name is lowercased: group "Gold" and name "Monthly" give
        // "skugroup_Gold_monthly". A null sku_name throws NullPointerException.
        String key = SKUGROUP_PREFIX + skuGroup + "_" + sku_name.toLowerCase();
        return getStringValue( key );
    }

    @Override
    public String getStringValue( String key )
    {
        if ( mFirebaseRemoteConfig != null )
        {
            Logger.debug( TAG, "Key: " + key + ", getStringValue(String key): " + mFirebaseRemoteConfig.getString( key ) + ", mFirebaseRemoteConfig.getString(key).isEmpty(): "
                    + mFirebaseRemoteConfig.getString( key ).isEmpty() );
            return mFirebaseRemoteConfig.getString( key );
        }
        // Returned when no instance exists, so callers get a non-null String either way.
        return "";
    }

    @Override
    public String getUpdateStringUrl()
    {
        return getStringValue( KEY_APP_UPDATE_URL );
    }

    @Override
    public Object getUpdateType()
    {
        try
        {
            // The integer value picks an enum constant by ordinal. A value of 2 yields Required,
            // while 5 or -1 throws ArrayIndexOutOfBoundsException and ends at None below.
            return UpdateType.values()[getIntegerValue( KEY_APP_UPDATE_TYPE )];
        }
        catch ( NumberFormatException | ArrayIndexOutOfBoundsException npe )
        {
            Logger.debug( TAG, "getUpdateType() NumberFormatException UpdateType.None" );
        }
        // Reached only after a caught exception. Without an instance, getIntegerValue returns 0,
        // which already maps to None above.
        return UpdateType.None;
    }

    @Override
    public String getWebLinkAbout()
    {
        return getStringValue( KEY_WEB_LINK_ABOUT );
    }

    @Override
    public String getWebLinkFaq()
    {
        return getStringValue( KEY_WEB_LINK_FAQ );
    }

    @Override
    public String getWebLinkForgotPassword()
    {
        return getStringValue( KEY_WEB_LINK_FORGOT_PASSWORD );
    }

    @Override
    public String getWebLinkInvite()
    {
        return getStringValue( KEY_WEB_LINK_INVITE );
    }

    @Override
    public String getWebLinkLicenses()
    {
        return getStringValue( KEY_WEB_LINK_LICENSES );
    }

    @Override
    public String getWebLinkRecaptcha()
    {
        return getStringValue( KEY_WEB_LINK_RECAPTCHA );
    }

    @Override
    public String getWebLinkRecaptchaValidate()
    {
        return getStringValue( KEY_WEB_LINK_RECAPTCHA_VALIDATE );
    }

    @Override
    public String getWebLinkSupport()
    {
        return getStringValue( KEY_WEB_LINK_SUPPORT );
    }

    @Override
    public String getWebLinkTerms()
    {
        return getStringValue( KEY_WEB_LINK_TERMS );
    }

    @Override
    public boolean isCutOutsShelfEnabled()
    {
        return getBooleanValue( KEY_CUTOUTS_SHELF_ENABLED );
    }

    @Override
    public boolean isEarningLedgerEnabled()
    {
        return getBooleanValue( KEY_EARNING_LEDGER_ENABLED );
    }

    @Override
    public boolean isForceRecaptcha()
    {
        return getBooleanValue( KEY_NPTN_SETTINGS_FORCE_RECAPTCHA );
    }

    @Override
    public boolean isIapConsumablesEnabled()
    {
        return getBooleanValue( KEY_IAP_CONSUMABLES_ENABLED );
    }

    @Override
    public boolean isLifeLineFormEnabled()
    {
        return getBooleanValue( KEY_LIFE_LINE_FORM_ENABLED );
    }

    @Override
    public boolean isMaintenanceModeEnabled()
    {
        return getBooleanValue( KEY_MAINTENANCE_MODE_ENABLED );
    }

    @Override
    public boolean isNPGoActivationEnabled()
    {
        return getBooleanValue( KEY_NPGO_ACTIVATION_ENABLED );
    }

    @Override
    public boolean isWalkThroughInviteEnabled()
    {
        return getBooleanValue( KEY_WALKTHROUGH_SETTINGS_INVITE_ENABLED );
    }

    @Override
    public void registerFireBaseConfigurationListener( FireBaseConfigurationListener fireBaseConfigurationListener )
    {
        Logger.debug( TAG, "registerFireBaseConfigurationListener: " + fireBaseConfigurationListener + ", fireBaseConfigurationListeners.size(): " + fireBaseConfigurationListeners.size() );
        // Adding a listener does not replay an earlier fetch result. It only hears about fetches
        // that complete after this call.
        fireBaseConfigurationListeners.add( fireBaseConfigurationListener );
    }

    @Override
    public boolean shouldAutoPost()
    {
        return getBooleanValue( KEY_LAST_SEEN_AUTO_POST );
    }

    @Override
    public void syncConfig()
    {
        // With no instance this is a no-op, and registered listeners are never notified, not even
        // of failure.
        if ( null != mFirebaseRemoteConfig )
        {
            // cacheExpiration decides whether this call reaches the server or reuses cached values
            // that are still fresh.
            mFirebaseRemoteConfig.fetch( cacheExpiration ).addOnCompleteListener( new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete( final Task<Void> task )
                {
                    if ( task.isSuccessful() )
                    {
                        // Fetched values only become visible to the getters once activated, so
                        // this must happen before listeners are told loading succeeded.
                        mFirebaseRemoteConfig.activateFetched();
                        reportConfigurationLoadedOrLoadFailed( true );
                    }
                    else
                    {
                        reportConfigurationLoadedOrLoadFailed( false );
                    }
                }
            } );
        }
    }

    @Override
    public void unregisterFireBaseConfigurationListener( FireBaseConfigurationListener fireBaseConfigurationListener )
    {
        Logger.debug( TAG, "unregisterFireBaseConfigurationListener: " + fireBaseConfigurationListener + ", fireBaseConfigurationListeners.size(): " + fireBaseConfigurationListeners.size() );
        // Removes only the first occurrence. A listener registered twice must be unregistered
        // twice.
        fireBaseConfigurationListeners.remove( fireBaseConfigurationListener );
    }
}
