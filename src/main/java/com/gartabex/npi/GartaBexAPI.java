/*
 * Central entry point that hands out each service (messaging, contacts, calling, billing, storage,
 * network, notifications, ads, analytics and others) through getters, and accepts work through
 * execute. It also carries app foreground and background state and network connectivity. Callers
 * report transitions through changedToForeground, changedToBackground, networkConnected and
 * networkDisconnected. Listeners for these events are registered through addStateChangeListener
 * and the add and remove network listener pair.
 */
package com.gartabex.npi;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.InviteService;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.location.LocationService;
import com.gartabex.messaging.MessageService;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImojiService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.mvno.LifeLineService;
import com.gartabex.mvno.MvnoService;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.NetworkStatusService;
import com.gartabex.network.UrlHelper;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;
import com.gartabex.voice.CallingService;

public interface GartaBexAPI {

    /**
     * Accepts a Runnable to run; the contract fixes neither the thread nor the timing, so callers
     * cannot assume it runs synchronously.
     */
    public void execute(Runnable command);

    /**
     * This has the same name as StateChangeListener.changedToForeground, but GartaBexAPI does not
     * extend that interface. Implementing one does not satisfy the other.
     */
    public void changedToForeground();

    public void changedToBackground();

    /**
     * Query counterpart to the two state-change calls above.
     */
    public boolean isOnForeground();


    /**
     * Callback set for app state changes, with immediate and delayed variants of both transitions,
     * and implementers must provide all four. NotificationHandlerWrapper extends it, so a
     * notification handler can be passed to addStateChangeListener.
     */
    public interface StateChangeListener {
        /**
         * Method is invoked when the application switched to foreground.
         */
        void changedToForeground();

        /**
         * Method is invoked when the application switched to background.
         */
        void changedToBackground();

        /**
         * Method is invoked when the application switched to foreground.
         */
        void changedToForegroundFromDelayed();

        /**
         * Method is invoked when the application mostly switched to background.
         */
        void changedToBackgroundWithDelay();
    }

    /**
     * Callback pair for connectivity changes, registered and unregistered through the add and
     * remove methods below.
     */
    public interface NetworkConnectionListener {

        public void networkConnected();

        public void networkDisconnected();
    }

    /**
     * Only an add method is declared for state listeners, while network listeners have both add
     * and remove.
     */
    public void addStateChangeListener(StateChangeListener stateChangeListener);

    /**
     * These share names with NetworkConnectionListener's methods, but this interface does not
     * extend it.
     */
    public void networkConnected();

    public void networkDisconnected();

    public void addNetworkConnectionListener(final NetworkConnectionListener listener);

    public void removeNetworkConnectionListener(final NetworkConnectionListener listener);

    public MessageService getMessageService();

    public ContactsService getContactsService();

    public InviteService getInviteService();

    public UserService getUserService();

    public CallingService getCallingService();

    public StoreService getStoreService();

    public MvnoService getMvnoService();

    public ImageLoaderService getImageLoaderService();

    public DatabaseWrapper getDatabaseWrapper();

    public StorageWrapper getStorage();

    public NetworkService getNetworkService();

    /**
     * Selects the server environment from UrlHelper.Environments; the contract does not say
     * whether services already handed out pick up the change.
     */
    public void setServerEndpoint(UrlHelper.Environments environment);

    public NetworkStatusService getNetworkServiceStatus();

    public NetworkMonitor getNetworkMonitor();

    public DeviceConfiguration getDeviceConfiguration();

    /**
     * The returned handler is also a StateChangeListener, through NotificationHandlerWrapper's
     * declaration.
     */
    public NotificationHandlerWrapper getNotificationHandler();

    public StickerStoreService getStickerStoreService();

    /**
     * It has no public modifier, but interface methods are implicitly public, so it is as visible
     * as the other getters.
     */
    CodeRedemptionService getCodeRedemptionService();

    public GroupMMSWrapper getGroupMMSWrapper();

    public ImojiService getImojiService();

    public EmojitoneService getEmojitonesService();

    public LocationService getLocationService();

    public FirebaseConfigService getFirebaseConfigService();

    public MultiMediaDiskCacheService getCaching();

    public AlarmServiceWrapper getAlarmService();

    public AdsService getAdsService();

    public EarningsWrapper getEarningsService();

    public BlockingService getBlockingService();

    public VerificationService getVerificationService();

    public LifeLineService getLifeLineService();

    public TptnService getTptnService();

    public NPAnalyticsManager getNpAnalyticsManager();
}
