/*
 * Builds the app's service layer from platform wrappers supplied by the caller, and then acts as
 * the single hub that hands those services out. The constructor sets up process-wide analytics
 * once. setupServices then creates each service in dependency order, links services that need each
 * other through setters once both exist, registers listeners, and records every object that must
 * later be torn down. Foreground, background, connect and disconnect events are passed on to the
 * registered listener lists. Background is announced twice: once at once, and again five seconds
 * later unless the app returns first. destroy cancels any pending delayed notice, tears down every
 * recorded object and swaps in a fresh thread pool.
 */
package com.gartabex.npi.impl;

import com.gartabex.ads.AdsService;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.ads.impl.AdsServiceImpl;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.analytics.impl.NPAnalyticsManagerImpl;
import com.gartabex.billing.CodeRedemptionService;
import com.gartabex.billing.RedeemCodeFactory;
import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.billing.impl.CodeRedemptionServiceImpl;
import com.gartabex.billing.impl.StickerStoreServiceImpl;
import com.gartabex.billing.impl.StoreServiceImpl;
import com.gartabex.configuration.DeviceConfiguration;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.configuration.TptnService;
import com.gartabex.configuration.impl.TptnServiceImpl;
import com.gartabex.contacts.ContactsService;
import com.gartabex.contacts.ContactsWrapper;
import com.gartabex.contacts.InviteService;
import com.gartabex.contacts.impl.ContactsServiceImpl;
import com.gartabex.contacts.impl.InviteServiceImpl;
import com.gartabex.database.DatabaseWrapper;
import com.gartabex.groupmms.GroupMMSWrapper;
import com.gartabex.location.LocationService;
import com.gartabex.location.LocationWrapper;
import com.gartabex.location.impl.LocationServiceImpl;
import com.gartabex.messaging.MessageService;
import com.gartabex.messaging.MessageWrapper;
import com.gartabex.messaging.impl.MessageServiceImpl;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.multimedia.ImageLoaderService;
import com.gartabex.multimedia.ImageLoaderWrapper;
import com.gartabex.multimedia.ImojiService;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.multimedia.impl.EmojitoneServiceImpl;
import com.gartabex.multimedia.impl.ImageLoaderServiceImpl;
import com.gartabex.multimedia.impl.ImojiServiceImpl;
import com.gartabex.mvno.LifeLineService;
import com.gartabex.mvno.MvnoService;
import com.gartabex.mvno.MvnoWrapper;
import com.gartabex.mvno.impl.LifeLineServiceImpl;
import com.gartabex.mvno.impl.MvnoServiceImpl;
import com.gartabex.network.NetworkMonitor;
import com.gartabex.network.NetworkService;
import com.gartabex.network.NetworkStatusService;
import com.gartabex.network.NetworkWrapper;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.impl.NetworkServiceImpl;
import com.gartabex.notification.AlarmServiceWrapper;
import com.gartabex.notification.NotificationHandlerWrapper;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.BlockingService;
import com.gartabex.user.UserService;
import com.gartabex.user.VerificationService;
import com.gartabex.user.impl.BlockingServiceImpl;
import com.gartabex.user.impl.UserServiceImpl;
import com.gartabex.user.impl.VerificationServiceImpl;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;
import com.gartabex.voice.CallingService;
import com.gartabex.voice.impl.CallingServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of GartaBexApi
 * Provides functionality for sending messages, signup, login,
 * storing configuration, adding listeners for status changes and
 * accessing/creating other helper classes
 */
public class GartaBexApiImpl implements GartaBexAPI {


    /**
     * Delay in milliseconds between changedToBackground and the delayed background notice. With
     * 5000, listeners get changedToBackgroundWithDelay five seconds after the app leaves the
     * foreground, unless changedToForeground cancels it first.
     */
    public static final long STATE_CHANGE_TIMEOUT = 5000L;
    /**
     * Process-wide guard for the two static analytics fields below. Only the first instance
     * constructed sets them; every later instance reuses that manager and wrapper.
     */
    private static boolean haveAnalyticsBeenInitialized = false;
    /**
     * Listeners told of foreground and background changes. This is a plain list, so the add,
     * remove and notify methods and the timer task all lock on it. addStateChangeListener keeps it
     * free of duplicates.
     */
    private final List<GartaBexAPI.StateChangeListener> stateChangeListeners = new ArrayList<>();
    /**
     * Listeners told when the network connects or disconnects. The list is synchronized, and the
     * notify loops also lock on it, so additions and removals cannot interleave with an iteration.
     */
    private List<GartaBexAPI.NetworkConnectionListener> networkConnectionListeners = Collections.synchronizedList(new ArrayList<GartaBexAPI.NetworkConnectionListener>());
    private NetworkService networkService;
    private UrlHelper urlHelper;
    private ContactsService contactsService;
    private MessageService messageService;
    private TptnService tptnService;
    private VerificationServiceImpl verificationService;
    private StorageWrapper storage;
    private CallingService callingService;
    private EmojitoneService emojitoneService;
    private ImojiServiceImpl imojiService;
    /**
     * Pool of four worker threads handed to most services built in setupServices and used by
     * execute; destroy shuts it down and creates a replacement.
     */
    private ExecutorService threadPoolExecutor;
    private ImageLoaderService imageLoaderService;
    private StoreService storeService;
    private EarningsWrapper tapjoyEarningsWrapper;
    private DatabaseWrapper databaseWrapper;
    private NetworkStatusService networkStatusService;
    private LocationService locationService;
    private AdsService adsService;
    private MultiMediaDiskCacheService multiMediaDiskCacheService;
    private NetworkMonitor networkMonitor;
    private InviteService inviteService;
    private BlockingServiceImpl blockingService;
    private MvnoService mvnoService;
    private LifeLineService lifeLineService;
    private UserService userService;
    private StickerStoreServiceImpl stickerStoreService;
    private GroupMMSWrapper groupMMSWrapper;
    private FirebaseConfigService firebaseConfigService;
    /**
     * Single timer thread that runs the delayed background task. It is reused across background
     * and foreground cycles, and purge drops cancelled tasks from its queue.
     */
    private final Timer stateChangeTimer = new Timer();
    /**
     * Pending delayed-background task, or null when none is scheduled. A non-null value means the
     * app went to background less than STATE_CHANGE_TIMEOUT ago and has not come back.
     */
    private TimerTask stateChangeTimerTask;
    private AlarmServiceWrapper alarmServiceWrapper;
    /**
     * Static so that every instance in the process shares one analytics wrapper and manager; set
     * only inside the guarded block in the constructor.
     */
    private static NPAnalyticsWrapper npAnalyticsWrapper;
    private static NPAnalyticsManager npAnalyticsManager;
    /**
     * False until the first changedToForeground, then true until the delayed background task runs.
     * A quick background-then-foreground within the timeout leaves it true, so listeners then skip
     * changedToForegroundFromDelayed.
     */
    private boolean isOnForeground = false;
    private UIHandler uiHandler;
    private CodeRedemptionServiceImpl codeRedemption;
    private NotificationHandlerWrapper notificationHandler;

    /**
     * Everything destroy must tear down, kept in the order setupServices added it; destroy calls
     * each entry in turn and then clears the list.
     */
    private final List<Destroyable> destroyables = new ArrayList<>();
    private DeviceConfiguration deviceConfiguration;

    /**
     * Private no-argument constructor, so outside code can only build an instance through the full
     * wrapper constructor.
     */
    private GartaBexApiImpl() {};

    /**
     * @param networkWrapper           the object that will handle the synchronous network calls
     * @param uiHandler                the {@link com.gartabex.npi.UIHandler} object that will handle the asynchronous calls
     * @param storageWrapper           the {@link StorageWrapper} object that will handle the persisting configuration settings
     * @param contactsWrapper          the {@link ContactsWrapper} object that will handle accessing contacts off the device
     * @param messageWrapper           the {@link MessageWrapper} object that will handle accessing messages off the device
     * @param databaseWrapper          the {@link DatabaseWrapper} object that will handle accessing and storing items in the database
     * @param imageLoaderWrapper       the {@link ImageLoaderWrapper} object that will load images on the UI thread
     * @param notificationHandlerWrapper the {@link NotificationHandlerWrapper} object that will handle notifications
     * @param storeServiceWrapper      the {@link StoreServiceWrapper} object that will handle any in app purchases
     * @param networkStatusService     the {@link NetworkStatusService} object that will cache the current network status
     * @param adsWrapper               the {@link AdsWrapper} object to handle the creation and management of ads.
     * @param locationWrapper          the {@link LocationWrapper}object to handle the determination and formatting of colocation data.
     * @param npAnalyticsWrapper       the {@link NPAnalyticsWrapper}object to handle formating and sending analytics data.
     * @param multiMediaDiskCacheService the {@link MultiMediaDiskCacheService}object to handle disk caching of multimedia.
     * @param tapjoyEarningsWrapper    the {@link EarningsWrapper}object to configure and handle tapjoy initialization.
     * @param earningsWrappers         the list of {@link EarningsWrapper}object's for all 3rd party VC sources.
     * @param networkMonitor           the {@link NetworkMonitor}object that monitors network connectivity.
     * @param urlHelper                the {@link UrlHelper} object used for getting app base url's and constants
     * @param mvnoWrapper              the {@link MvnoWrapper} object used to interact with the MVNO api layer
     * @param groupMMSWrapper          the {@link GroupMMSWrapper} handle Group MMS related tasks
     * @param firebaseConfigService    the {@link FirebaseConfigService} to manage configuration used by the app
     * @param deviceConfiguration      the {@link DeviceConfiguration} to manage device configuration used by the app
     */
    public GartaBexApiImpl(NetworkWrapper networkWrapper,
                           UIHandler uiHandler,
                           StorageWrapper storageWrapper,
                           ContactsWrapper contactsWrapper,
                           MessageWrapper messageWrapper,
                           CallStackWrapper callStackWrapper,
                           DatabaseWrapper databaseWrapper,
                           ImageLoaderWrapper imageLoaderWrapper,
                           NotificationHandlerWrapper notificationHandlerWrapper,
                           StoreServiceWrapper storeServiceWrapper,
                           NetworkStatusService networkStatusService,
                           AdsWrapper adsWrapper,
                           LocationWrapper locationWrapper,
                           DeviceConfiguration deviceConfiguration,
                           NPAnalyticsWrapper npAnalyticsWrapper,
                           MultiMediaDiskCacheService multiMediaDiskCacheService,
                           EarningsWrapper tapjoyEarningsWrapper,
                           List<EarningsWrapper> earningsWrappers,
                           NetworkMonitor networkMonitor,
                           UrlHelper urlHelper,
                           MvnoWrapper mvnoWrapper,
                           RedeemCodeFactory redeemCodeFactory,
                           GroupMMSWrapper groupMMSWrapper,
                           FirebaseConfigService firebaseConfigService,
                           AlarmServiceWrapper alarmServiceWrapper)
    {
        // The first instance stores its wrapper and builds the manager from its database wrapper
        // and url helper. Later instances skip this block, so their npAnalyticsWrapper argument
        // does not replace the static field.
        if (!haveAnalyticsBeenInitialized) {
            GartaBexApiImpl.npAnalyticsWrapper = npAnalyticsWrapper;
            GartaBexApiImpl.npAnalyticsManager = new NPAnalyticsManagerImpl(databaseWrapper,npAnalyticsWrapper,urlHelper);
            haveAnalyticsBeenInitialized = true;
        }
        // Must come after the analytics block, because setupServices reads the static
        // npAnalyticsManager and npAnalyticsWrapper on its first lines.
        setupServices(networkWrapper,
                uiHandler,
                storageWrapper,
                contactsWrapper,
                messageWrapper,
                callStackWrapper,
                databaseWrapper,
                imageLoaderWrapper,
                notificationHandlerWrapper,
                storeServiceWrapper,
                networkStatusService,
                adsWrapper,
                locationWrapper,
                npAnalyticsWrapper,
                multiMediaDiskCacheService,
                tapjoyEarningsWrapper,
                earningsWrappers,
                networkMonitor,
                urlHelper,
                mvnoWrapper,
                redeemCodeFactory,
                groupMMSWrapper,
                firebaseConfigService,
                alarmServiceWrapper,
                deviceConfiguration);
    }

    /**
     * Private counterpart to addStateChangeListener. It takes the same list lock, so it cannot run
     * while a notify loop or the timer task is iterating.
     */
    private void removeStateChangeListener(StateChangeListener listener) {
        synchronized (stateChangeListeners) {
            stateChangeListeners.remove(listener);
        }
    }

    /**
     * The network service comes first because nearly every other service takes it. The user
     * service is built before the services that need it. Pairs that depend on each other, such as
     * MVNO and user, or user and message, are joined through setters after both exist. The method
     * ends by registering listeners, recording destroyables and restoring a previously logged-in
     * user, so that last step runs only after all wiring is done.
     */
    private void setupServices(NetworkWrapper networkWrapper,
                               UIHandler uiHandler,
                               StorageWrapper storageWrapper,
                               ContactsWrapper contactsWrapper,
                               MessageWrapper messageWrapper,
                               CallStackWrapper callStackWrapper,
                               DatabaseWrapper databaseWrapper,
                               ImageLoaderWrapper imageLoaderWrapper,
                               NotificationHandlerWrapper notificationHandlerWrapper,
                               StoreServiceWrapper storeServiceWrapper,
                               NetworkStatusService networkStatusService,
                               AdsWrapper adsWrapper,
                               LocationWrapper locationWrapper,
                               NPAnalyticsWrapper npAnalyticsWrapper,
                               MultiMediaDiskCacheService multiMediaDiskCacheService,
                               EarningsWrapper tapjoyEarningsWrapper,
                               List<EarningsWrapper> earningsWrappers,
                               NetworkMonitor networkMonitor,
                               UrlHelper urlHelper,
                               MvnoWrapper mvnoWrapper,
                               RedeemCodeFactory redeemCodeFactory,
                               GroupMMSWrapper groupMMSWrapper,
                               FirebaseConfigService firebaseConfigService,
                               AlarmServiceWrapper alarmServiceWrapper,
                               DeviceConfiguration deviceConfiguration
    )
    {

        // The user service does not exist yet; it is injected later through setUserService, once
        // it has been constructed.
        networkService = new NetworkServiceImpl(networkWrapper, storageWrapper, urlHelper, npAnalyticsManager);  // this doesn't need user service
        // The static analytics manager gets this instance's network wrapper, so with several
        // instances the most recently constructed one is the one it holds.
        npAnalyticsManager.setNetworkWrapper(networkWrapper);

        this.storage = storageWrapper;
        this.urlHelper = urlHelper;
        this.networkMonitor = networkMonitor;
        this.tapjoyEarningsWrapper = tapjoyEarningsWrapper;
        this.groupMMSWrapper = groupMMSWrapper;
        this.databaseWrapper = databaseWrapper;
        this.alarmServiceWrapper = alarmServiceWrapper;
        this.deviceConfiguration = deviceConfiguration;

        // Registers the message and image loader wrappers as listeners on the storage wrapper, so
        // they observe changes made through it.
        storage.registerStorageListener(messageWrapper);
        storage.registerStorageListener(imageLoaderWrapper);


        // Created before any service, because most of the services below take this pool as a
        // constructor argument.
        threadPoolExecutor = Executors.newFixedThreadPool(4);
        // The static analytics wrapper receives this instance's pool. destroy() later replaces the
        // pool and hands the new one to the wrapper.
        GartaBexApiImpl.npAnalyticsWrapper.setExecutorService(threadPoolExecutor);
        // Built early because the notification handler, the user service and the message service
        // all take it.
        imageLoaderService = new ImageLoaderServiceImpl(imageLoaderWrapper, uiHandler, urlHelper);
        this.uiHandler = uiHandler;

        this.notificationHandler = notificationHandlerWrapper;

        // The notification handler receives the image loader before the user service is built with
        // that same handler.
        notificationHandler.registerImageLoader(imageLoaderService);

        // The blocking and MVNO services come before the user service because the user service
        // takes both as constructor arguments.
        blockingService = new BlockingServiceImpl(networkService, urlHelper, uiHandler);
        imojiService = new ImojiServiceImpl(threadPoolExecutor, databaseWrapper, uiHandler);
        mvnoService = new MvnoServiceImpl(npAnalyticsManager, storageWrapper, uiHandler, networkService, urlHelper, mvnoWrapper);

        // Receives this hub as its first argument, so it holds a reference to an instance whose
        // setup has not finished yet.
        userService = new UserServiceImpl(this, networkService, storageWrapper, uiHandler,
                threadPoolExecutor, imageLoaderService, notificationHandler, urlHelper, mvnoService, npAnalyticsManager, blockingService);

        // Closes the cycle between the two services: MVNO was built without the user service, so
        // it gets it now.
        mvnoService.setUserService(userService);

        contactsService = new ContactsServiceImpl(contactsWrapper, messageWrapper, networkService, databaseWrapper,
                storage, threadPoolExecutor, userService, uiHandler, firebaseConfigService, urlHelper);

        // The TPTN service needs the user service and is in turn passed to the calling, message
        // and invite services built next.
        tptnService = new TptnServiceImpl(networkService, userService, storage,
                firebaseConfigService, threadPoolExecutor, uiHandler, npAnalyticsManager);
        callingService = new CallingServiceImpl(databaseWrapper,
                userService, contactsService, networkService, tptnService,
                storage, threadPoolExecutor, urlHelper, notificationHandler, blockingService);

        // The message service is built after users, contacts and TPTN because it takes all three,
        // along with the blocking service.
        messageService = new MessageServiceImpl(storageWrapper, databaseWrapper, networkService, userService,
                contactsService, tptnService, messageWrapper, threadPoolExecutor, uiHandler,
                imageLoaderService, urlHelper, notificationHandler, networkMonitor, npAnalyticsManager, groupMMSWrapper, blockingService);

        inviteService = new InviteServiceImpl(userService, networkService, tptnService, storage, npAnalyticsWrapper,threadPoolExecutor);
        this.networkStatusService = networkStatusService;
        // Declared as the interface but later cast to StoreServiceImpl for registration, so it
        // must stay that concrete type.
        storeService = new StoreServiceImpl(npAnalyticsManager, userService, networkService, storeServiceWrapper, storage, threadPoolExecutor, uiHandler, deviceConfiguration, firebaseConfigService);
        verificationService = new VerificationServiceImpl(userService, networkService, threadPoolExecutor, urlHelper);
        emojitoneService = new EmojitoneServiceImpl(threadPoolExecutor, storage, networkService, urlHelper);
        // The store, calling and lifeline services are registered with the user service as
        // authentication listeners. The casts require the concrete implementation types.
        userService.registerAuthenticationListener((StoreServiceImpl)storeService);
        if(callingService != null) {
            userService.registerAuthenticationListener((CallingServiceImpl)callingService);
        }

        lifeLineService = new LifeLineServiceImpl(databaseWrapper, networkService, storage, uiHandler);
        // After this, the user service receives the message, contacts and calling services through
        // setters. Those were built with the user service, so they could not be passed to its
        // constructor.
        userService.registerAuthenticationListener((LifeLineServiceImpl)lifeLineService);

        ((UserServiceImpl)userService).setMessageService(messageService);
        ((UserServiceImpl)userService).setContactsService(contactsService);
        ((UserServiceImpl)userService).setCallingService(callingService);

        // The location service comes before ads because AdsServiceImpl takes it as an argument.
        locationService = new LocationServiceImpl(locationWrapper, uiHandler, threadPoolExecutor);
        adsService = new AdsServiceImpl(adsWrapper, uiHandler, firebaseConfigService, storage, userService,
                locationService, tapjoyEarningsWrapper, earningsWrappers);

        ((NetworkServiceImpl) networkService).setUserService(userService);
        // These casts require the message, calling and ads services to implement
        // StateChangeListener. addStateChangeListener ignores duplicates, so registering the same
        // object twice is harmless.
        addStateChangeListener((StateChangeListener) messageService);

        if(callingService != null) {
            addStateChangeListener((StateChangeListener) callingService);
        }

        addStateChangeListener((StateChangeListener) adsService);

        addStateChangeListener(notificationHandler);
        addStateChangeListener(userService);
        // Uses the npAnalyticsWrapper parameter, not the static field. Each instance registers the
        // wrapper it was given, even when an earlier instance set up analytics.
        addStateChangeListener(npAnalyticsWrapper);
        addStateChangeListener(mvnoService);
        addStateChangeListener(contactsService);

        // The ads wrapper must itself implement StateChangeListener for this cast to succeed.
        addStateChangeListener((StateChangeListener) adsWrapper);

        // The message, network and calling services receive connect and disconnect events; destroy
        // removes these same three before tearing down.
        addNetworkConnectionListener((MessageServiceImpl) messageService);
        addNetworkConnectionListener(networkService);
        if(callingService != null) {
            addNetworkConnectionListener((CallingServiceImpl) callingService);
        }

        // Built after the store service because it takes that service as an argument.
        stickerStoreService = new StickerStoreServiceImpl(userService, storage, networkService,
                storeService, threadPoolExecutor, uiHandler, multiMediaDiskCacheService);

        messageService.addNotificationListener(notificationHandler.getNotificationListener());
        this.multiMediaDiskCacheService = multiMediaDiskCacheService;

        messageService.addNotificationListener(notificationHandler.getNotificationListener());

        // Code redemption takes the MVNO and user services, so it is created after both.
        codeRedemption = new CodeRedemptionServiceImpl(networkService, mvnoService, npAnalyticsManager, userService, storage, redeemCodeFactory, urlHelper);

        this.firebaseConfigService = firebaseConfigService;

        // destroy runs these entries in exactly this order: services first, then the platform
        // wrappers, the network service and wrapper, the earnings wrappers, and finally the group
        // MMS and alarm wrappers. A null entry, possible when the caller passed a null wrapper, is
        // skipped at teardown.
        destroyables.add(imageLoaderService);
        destroyables.add(this.firebaseConfigService);
        destroyables.add(contactsService);
        ((List) destroyables).add(tptnService);
        if(callingService != null) {
            destroyables.add(callingService);
        }
        destroyables.add(messageService);
        ((List) destroyables).add(inviteService);
        ((List) destroyables).add(storeService);
        ((List) destroyables).add(verificationService);
        ((List) destroyables).add(locationService);
        ((List) destroyables).add(adsService);
        ((List) destroyables).add(stickerStoreService);
        destroyables.add(storage);
        destroyables.add(databaseWrapper);
        destroyables.add(contactsWrapper);
        destroyables.add(messageWrapper);
        destroyables.add(callStackWrapper);
        destroyables.add(imageLoaderWrapper);
        destroyables.add(notificationHandlerWrapper);
        destroyables.add(storeServiceWrapper);
        destroyables.add(networkStatusService);
        destroyables.add(adsWrapper);
        destroyables.add(locationWrapper);
        destroyables.add(multiMediaDiskCacheService);
        ((List) destroyables).add(networkService);
        destroyables.add(networkWrapper);
        // A null or empty earnings list adds nothing here; otherwise every wrapper in the list is
        // recorded for teardown.
        if (earningsWrappers != null && earningsWrappers.size() > 0) {
            for (EarningsWrapper earningsWrapper : earningsWrappers) {
                destroyables.add(earningsWrapper);
            }
        }
        destroyables.add(groupMMSWrapper);
        // The logged-in user is restored only after this point, so that step runs against fully
        // wired services and listeners.
        destroyables.add(alarmServiceWrapper);

        ((UserServiceImpl) userService).restoreLoggedInUser();
    }

    /**
     * Adds the listener only if it is not already present by equals, so repeated registration
     * still yields one notification per event.
     */
    @Override
    public void addNetworkConnectionListener(NetworkConnectionListener listener) {
        synchronized (networkConnectionListeners) {
            if (networkConnectionListeners.contains(listener) == false) {
                networkConnectionListeners.add(listener);
            }
        }
    }

    /**
     * Same duplicate check as for connection listeners, done under the state list's own lock.
     */
    @Override
    public void addStateChangeListener(StateChangeListener listener) {
        synchronized (stateChangeListeners) {
            if (stateChangeListeners.contains(listener) == false) {
                stateChangeListeners.add(listener);
            }
        }
    }

    /**
     * Notifies every listener at once, then schedules a single delayed notice. If a delayed task
     * is already pending, the immediate notices still go out, but the pending task keeps its
     * original deadline. For example, going to background at 0 s and again at 3 s still fires the
     * delayed notice at 5 s.
     */
    @Override
    public void changedToBackground() {
        synchronized (stateChangeListeners) {
            for (StateChangeListener listener : stateChangeListeners) {
                listener.changedToBackground();
            }
        }
        if (stateChangeTimerTask != null) {
            // already waiting for timeout task to execute so do nothing
            return;
        }
        // The task clears the pending field first, so a later changedToBackground can schedule
        // again. It sets isOnForeground to false under the list lock before notifying.
        stateChangeTimerTask = new TimerTask() {
            @Override
            public void run() {
                stateChangeTimerTask = null;
                synchronized (stateChangeListeners) {
                    isOnForeground = false;
                    for (StateChangeListener listener : stateChangeListeners) {
                        listener.changedToBackgroundWithDelay();
                    }
                }
            }
        };
        // Runs the task once, on the timer's own thread rather than the caller's, after
        // STATE_CHANGE_TIMEOUT milliseconds.
        stateChangeTimer.schedule(stateChangeTimerTask, STATE_CHANGE_TIMEOUT);
    }

    /**
     * Cancels any pending delayed notice, so a return within five seconds means listeners never
     * receive changedToBackgroundWithDelay. changedToForegroundFromDelayed goes out only when
     * isOnForeground is false, which is true on the first call after construction and after the
     * delayed task has run.
     */
    @Override
    public void changedToForeground() {
        if (stateChangeTimerTask != null) {
            stateChangeTimerTask.cancel();
            stateChangeTimerTask = null;
            stateChangeTimer.purge();
        }
        synchronized (stateChangeListeners) {
            for (StateChangeListener listener : stateChangeListeners) {
                listener.changedToForeground();
                // isOnForeground becomes true only after the loop, so every listener in one call
                // sees the same value and gets the same pair of calls.
                if (!isOnForeground) {
                    listener.changedToForegroundFromDelayed();
                }
            }
            isOnForeground = true;
        }
    }

    /**
     * Tears down this instance in four steps. It stops the delayed background notice, detaches the
     * network listeners added in setupServices, destroys the recorded objects in insertion order,
     * and then replaces the thread pool.
     */
    public void destroy() {

        if (stateChangeTimerTask != null) {
            stateChangeTimerTask.cancel();
            stateChangeTimerTask = null;
            stateChangeTimer.purge();
        }

        // Undoes the three connection registrations made in setupServices; any listeners added by
        // callers stay in the list.
        removeNetworkConnectionListener((MessageServiceImpl) messageService);
        removeNetworkConnectionListener(networkService);

        if(callingService != null) {
            removeNetworkConnectionListener((CallingServiceImpl) callingService);
        }

        // Locks the list while iterating and logs each destroyed object's class name under the
        // DESTROY tag. Clearing the list afterwards means a second destroy call finds nothing to
        // destroy.
        synchronized (destroyables) {
            for (Destroyable destroyable : destroyables) {
                if (destroyable != null) {
                    Logger.debug("DESTROY", destroyable.getClass().getName());
                    destroyable.destroy();
                }
            }
            destroyables.clear();
        }

        // shutdown stops new tasks but lets queued ones finish. If they are not done within 300
        // ms, shutdownNow interrupts running tasks and drops queued ones.
        threadPoolExecutor.shutdown();

        try {
            if (!threadPoolExecutor.awaitTermination(300, TimeUnit.MILLISECONDS)) {
                threadPoolExecutor.shutdownNow();
            }
            // A fresh four-thread pool replaces the old one so execute keeps working after
            // destroy, and the static analytics wrapper is given the new pool.
            threadPoolExecutor = Executors.newFixedThreadPool(4);
            GartaBexApiImpl.npAnalyticsWrapper.setExecutorService(threadPoolExecutor);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the task on this instance's current pool, which after destroy is the replacement pool.
     */
    @Override
    public void execute(Runnable runnable) {
        threadPoolExecutor.execute(runnable);
    }

    /**
     * The getters below return the objects built or stored in setupServices. Services built there
     * are non-null after construction, while stored wrappers are whatever the caller passed in.
     */
    @Override
    public AdsService getAdsService() {
        return adsService;
    }

    @Override
    public AlarmServiceWrapper getAlarmService() {
        return alarmServiceWrapper;
    }

    @Override
    public BlockingService getBlockingService() {
        return blockingService;
    }

    @Override
    public MultiMediaDiskCacheService getCaching() {
        return multiMediaDiskCacheService;
    }

    @Override
    public CallingService getCallingService() {
        return callingService;
    }

    /**
     * Gets the instance of the {@link com.gartabex.billing.CodeRedemptionService}
     *
     * @return The instance of the {@link com.gartabex.billing.CodeRedemptionService}
     */
    @Override
    public CodeRedemptionService getCodeRedemptionService() {
        return codeRedemption;
    }

    @Override
    public ContactsService getContactsService() {
        return contactsService;
    }

    @Override
    public DatabaseWrapper getDatabaseWrapper() {
        return databaseWrapper;
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration() {
        return deviceConfiguration;
    }

    @Override
    public EarningsWrapper getEarningsService() {
        // Returns the separately passed tapjoyEarningsWrapper, not any entry of the earnings list
        // given to the constructor.
        return tapjoyEarningsWrapper;
    }

    @Override
    public EmojitoneService getEmojitonesService() {
        return emojitoneService;
    }

    @Override
    public FirebaseConfigService getFirebaseConfigService() {
        return firebaseConfigService;
    }

    /**
     * Return a groupMMS wrapper
     *
     * @return wrapper
     */
    @Override
    public GroupMMSWrapper getGroupMMSWrapper() {
        return groupMMSWrapper;
    }

    @Override
    public ImageLoaderService getImageLoaderService() {
        return imageLoaderService;
    }

    @Override
    public ImojiService getImojiService() {
        return imojiService;
    }

    @Override
    public InviteService getInviteService() {
        return inviteService;
    }

    /**
     * Gets the instance of the {@link com.gartabex.mvno.LifeLineService}
     *
     * @return The instance of the {@link com.gartabex.mvno.LifeLineService}
     */
    @Override
    public LifeLineService getLifeLineService() {
        return lifeLineService;
    }

    @Override
    public LocationService getLocationService() {
        return locationService;
    }

    @Override
    public MessageService getMessageService() {
        return messageService;
    }

    @Override
    public MvnoService getMvnoService() {
        return mvnoService;
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    @Override
    public NetworkService getNetworkService() {
        return networkService;
    }

    @Override
    public NetworkStatusService getNetworkServiceStatus() {
        return networkStatusService;
    }

    @Override
    public NotificationHandlerWrapper getNotificationHandler() {
        return notificationHandler;
    }

    /**
     * Returns the static manager, which is shared by every instance in the process.
     */
    @Override
    public NPAnalyticsManager getNpAnalyticsManager() {
        return npAnalyticsManager;
    }

    @Override
    public StickerStoreService getStickerStoreService() {
        return stickerStoreService;
    }

    @Override
    public StorageWrapper getStorage() {
        return storage;
    }

    @Override
    public StoreService getStoreService() {
        return storeService;
    }

    @Override
    public TptnService getTptnService() { return tptnService; }

    @Override
    public UserService getUserService() {
        return userService;
    }

    @Override
    public VerificationService getVerificationService() {
        return verificationService;
    }

    /**
     * False until the first changedToForeground, and false again once the delayed background task
     * has run.
     */
    @Override
    public boolean isOnForeground() {
        return isOnForeground;
    }

    /**
     * Calls every connection listener in registration order on the caller's thread, holding the
     * list lock throughout.
     */
    @Override
    public void networkConnected() {
        synchronized (networkConnectionListeners) {
            for (NetworkConnectionListener listener : networkConnectionListeners) {
                listener.networkConnected();
            }
        }
    }

    /**
     * Same delivery as networkConnected: registration order, caller's thread, list lock held for
     * the whole loop.
     */
    @Override
    public void networkDisconnected() {
        synchronized (networkConnectionListeners) {
            for (NetworkConnectionListener listener : networkConnectionListeners) {
                listener.networkDisconnected();
            }
        }
    }

    /**
     * Removes by equals; removing a listener that is not in the list does nothing.
     */
    @Override
    public void removeNetworkConnectionListener(NetworkConnectionListener listener) {
        synchronized (networkConnectionListeners) {
            networkConnectionListeners.remove(listener);
        }
    }

    /**
     * Switches the server environment on the shared url helper, which setupServices passed to many
     * of the services it built.
     */
    @Override
    public void setServerEndpoint(UrlHelper.Environments environment) {
        urlHelper.setServerEndpoint(environment);
    }

}
