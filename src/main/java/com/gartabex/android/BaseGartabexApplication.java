/*
 * Builds the app's service graph when the process starts, hands it to GartaBexApiImpl, then starts
 * analytics, crash reporting and the other SDKs and logs start-up events. The gartaBexAPI field
 * created in setup is shared by everything else here: the activity counter that reports foreground
 * and background, the two service connections that attach call services to the API, and the
 * authentication listener. Call services follow login state: setCallServiceBinder runs at start
 * and again on each login, while logout unbinds and stops them, stops analytics, schedules an
 * alarm and ends the process. setup must run before any of these touch gartaBexAPI.
 */
package com.gartabex.android;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;

import android.support.multidex.MultiDex;

import com.belbelix.sdk.Belbelix;
import com.crashlytics.android.Crashlytics;
import com.zalnomex.common.utils.Logging;
import com.zalnomex.core.GfyCoreInitializationBuilder;
import com.zalnomex.core.GfyCoreInitializer;
import com.zalnomex.core.ZalnomexApplicationInfo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gartabex.ads.AdsWrapper;
import com.gartabex.android.ads.AdsWrapperImpl;
import com.gartabex.android.analytics.NPAnalyticsWrapperImpl;
import com.gartabex.android.billing.RedeemCodeFactoryImpl;
import com.gartabex.android.configuration.FirebaseConfigServiceImpl;
import com.gartabex.android.contacts.NativeContactsWrapper;
import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.android.earning.MobVistaEarning;
import com.gartabex.android.earning.SambaEarning;
import com.gartabex.android.earning.SupersonicEarning;
import com.gartabex.android.earning.TapjoyEarning;
import com.gartabex.android.groupmms.GroupMMSWrapperImpl;
import com.gartabex.android.location.LocationWrapperImpl;
import com.gartabex.android.multimedia.ImageLoaderWrapperImpl;
import com.gartabex.android.multimedia.MultiMediaDiskCacheServiceImpl;
import com.gartabex.android.network.AndroidNetworkMonitor;
import com.gartabex.android.network.IonNetwork;
import com.gartabex.android.network.NetworkConnectionMonitor;
import com.gartabex.android.network.NetworkStatusServiceImpl;
import com.gartabex.android.network.UrlHelperImpl;
import com.gartabex.android.notification.AlarmServiceImpl;
import com.gartabex.android.notification.NotificationHandler;
import com.gartabex.android.storage.StorageImpl;
import com.gartabex.android.store.GooglePlayStoreServiceWrapper;
import com.gartabex.android.util.AndroidDeviceConfiguration;
import com.gartabex.android.util.GeneralUtil;
import com.gartabex.android.util.LogCatLogger;
import com.gartabex.android.voice.CallHandlingService;
import com.gartabex.android.voice.LinphoneCallStackService;
import com.gartabex.android.xmpp.XmppWrapper;
import com.gartabex.billing.StoreServiceWrapper;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.npi.impl.GartaBexApiImpl;
import com.gartabex.user.AuthenticationListener;
import com.gartabex.util.EntitlementUtil;
import com.gartabex.util.Logger;
import com.gartabex.voice.CallStackWrapper;
import com.solnelix.sdk.SolneLix;
import com.squareup.leakcanary.LeakCanary;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Application that builds the GartaBexAPI object graph in onCreate and ties the lifetime of the
 * call services to login and logout.
 */
public class BaseGartabexApplication extends Application {

    /**
     * Not final, so the tag can be replaced; every log call in this class reads it when it runs.
     */
    protected static String TAG = "GartaBexApplication";

    private static final String HOCKEY_APP_ID_TEXTPLUS = "HOCKEY_APP_ID_TEXTPLUS_PLACEHOLDER";
    private static final String HOCKEY_APP_ID_GARTABEX = "HOCKEY_APP_ID_GARTABEX_PLACEHOLDER";

    private static final String HOCKEY_DEBUG_APP_ID_TEXTPLUS = "HOCKEY_DEBUG_APP_ID_TEXTPLUS_PLACEHOLDER";
    private static final String HOCKEY_DEBUG_APP_ID_GARTABEX = "HOCKEY_DEBUG_APP_ID_GARTABEX_PLACEHOLDER";
    /**
     * Starts true and is ANDed with the microphone check in onCreate, so once it is false it stays
     * false for the process; setCallServiceBinder reads it.
     */
    public static boolean isCallingEnabled = true;
    public final static boolean isStoreEnabled = true;
    public static final boolean isMultimediaEnabled = false;
    public static final boolean isPresenceEnabled = true;
    /**
     * The logout handler resets it to false through the subclass name, which refers to this same
     * static field.
     */
    public static boolean isDrarinoConsumerSet = false;

    /**
     * Null until setup runs in onCreate; the lifecycle listener, service connections and
     * authentication listener all dereference it without a null check.
     */
    private GartaBexAPI gartaBexAPI;
    private NetworkConnectionMonitor internalNetworkReceiver;
    private UrlHelperImpl urlHelper;
    /**
     * Set when the call stack service connects and cleared on disconnect; logout only unbinds that
     * service while this is non-null.
     */
    private LinphoneCallStackService.LinphoneServiceBinder linphoneCallStackBinder;
    /**
     * Set on connect and cleared on disconnect, so it is non-null only while the call handling
     * service is bound.
     */
    private CallHandlingService.CallServiceBinder callServiceBinder;
    private AdsWrapperImpl adsWrapper;

    public static String advertisingId = null;
    /**
     * Filled in onCreate from the Firebase instance ID, and left null if that lookup throws.
     */
    public static String firebaseToken = null;


    /**
     * Builds every service and hands them to GartaBexApiImpl. Dependencies are created before
     * their consumers, and objects built before the API receive it afterwards through setters.
     */
    private void setup() {
        Logger.initialize(new LogCatLogger());
        Logger.debug(com.gartabex.android.GartaBexApplication.class.getName(), "onCreate() called");

        // Built on the thread that runs onCreate, so the Handler uses the main looper; the same
        // instance goes to XMPP, the store wrapper, remote config and the API.
        final ListenerRunnable listenerRunnable = new ListenerRunnable(new Handler());

        // Its constructor casts the application context to GartaBexApplication, so this only works
        // when the app runs as that class or a subclass.
        MvnoWrapperImpl mvnoWrapper = new MvnoWrapperImpl(this.getApplicationContext());
        TapjoyEarning tapjoyEarning = new TapjoyEarning();
        MobVistaEarning mobVistaEarning = new MobVistaEarning();
        // Synchronized wrapper around the list of earning providers; Tapjoy is also passed to the
        // API on its own, and Samba is added only after the endpoint is set.
        List earningList = Collections.synchronizedList(new ArrayList());
        earningList.add(tapjoyEarning);
        earningList.add(new SupersonicEarning());
        earningList.add(mobVistaEarning);
        StorageImpl storage = new StorageImpl(this);
        urlHelper = new UrlHelperImpl();
        MultiMediaDiskCacheServiceImpl multimediaCacheService = new MultiMediaDiskCacheServiceImpl(this, storage);
        IonNetwork ionNetwork = new IonNetwork(this.getApplicationContext(), storage, urlHelper);

        // The endpoint comes from the stored environment and is set before SambaEarning and the
        // API receive this helper.
        urlHelper.setServerEndpoint(storage.getEnvironment());

        SambaEarning sambaEarning = new SambaEarning(this.getApplicationContext(), urlHelper);
        earningList.add(sambaEarning);
        NativeContactsWrapper contactListService = new NativeContactsWrapper(this);
        DatabaseImpl dbService = new DatabaseImpl(this);
        NPAnalyticsWrapperImpl analyticsService = new NPAnalyticsWrapperImpl(this.getApplicationContext());
        // XMPP needs analytics and the URL helper at construction, but gets the API later through
        // setGartaBexAPI, because the API is built from it.
        XmppWrapper xmppWrapper = new com.gartabex.android.xmpp.XmppWrapper(this, storage, analyticsService , urlHelper, listenerRunnable);
        AndroidNetworkMonitor androidNetworkMonitor = new AndroidNetworkMonitor(this,xmppWrapper);
        ImageLoaderWrapperImpl imageLoader = new ImageLoaderWrapperImpl(this, ionNetwork, multimediaCacheService, storage);
        // Passes null as the second argument to the shared handler instance.
        NotificationHandler notificationHandler = NotificationHandler.getInstance(this.getApplicationContext(), null, storage);
        StoreServiceWrapper storeServiceWrapper = new GooglePlayStoreServiceWrapper(this, listenerRunnable);
        NetworkStatusServiceImpl networkStatusService = new NetworkStatusServiceImpl(this);
        RedeemCodeFactoryImpl redeemCodeFactory = new RedeemCodeFactoryImpl(this);
        GroupMMSWrapperImpl groupService = new GroupMMSWrapperImpl();
        FirebaseConfigServiceImpl firebaseConfigurationService = new FirebaseConfigServiceImpl(this,listenerRunnable);
        AlarmServiceImpl alarmServiceImpl = new AlarmServiceImpl(this, storage, firebaseConfigurationService);
        adsWrapper = new AdsWrapperImpl();
        // Every service above goes into one constructor, so any new dependency has to exist before
        // this line; one argument is passed as null.
        gartaBexAPI = new GartaBexApiImpl(ionNetwork, listenerRunnable, storage,
                contactListService, xmppWrapper, null, dbService,
                imageLoader, notificationHandler, storeServiceWrapper,
                networkStatusService, adsWrapper,
                new LocationWrapperImpl(this,storage), new AndroidDeviceConfiguration(this), analyticsService, multimediaCacheService ,
                tapjoyEarning, earningList, androidNetworkMonitor, urlHelper,mvnoWrapper,redeemCodeFactory,groupService,firebaseConfigurationService,alarmServiceImpl);

        // These calls close the cycles: objects made before the API receive it or its sub-services
        // now.
        contactListService.setContactsService(gartaBexAPI.getContactsService());
        // Registers the listener that starts call services on login and runs the logout sequence.
        gartaBexAPI.getUserService().registerAuthenticationListener(authenticationListener);
        gartaBexAPI.getMessageService().addNotificationListener(notificationHandler.getNotificationListener());
        xmppWrapper.setGartaBexAPI(gartaBexAPI);
        // Asks for contacts once at start-up, after the native wrapper has been given the contacts
        // service.
        gartaBexAPI.getContactsService().getContacts(false);
        storeServiceWrapper.setGartaBexApi(gartaBexAPI);
        // Needs gartaBexAPI assigned, because it calls isLoggedIn(); isCallingEnabled must already
        // reflect the microphone check made in onCreate.
        setCallServiceBinder();
        // Samba is registered as a network listener only after the API exists.
        gartaBexAPI.addNetworkConnectionListener(sambaEarning);

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes from secondary dex files are loadable once setup
        // starts.
        MultiDex.install(this);
    }

    public AdsWrapper getAdsWrapper() {
        return adsWrapper;
    }

    public GartaBexAPI getGartaBexAPI() {
        return gartaBexAPI;
    }

    public UrlHelperImpl getUrlHelper() {
        return urlHelper;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LeakCanary.install(this);
        // Start of the start-up timer, reported as appStartupTime below.
        long start = System.currentTimeMillis();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();

        // StrictMode logs thread and VM violations, and only builds where
        // GeneralUtil.shouldOverrideDebug is true set it up.
        if (GeneralUtil.shouldOverrideDebug) { //only try to bootstrap StrictMode if we are on a development build.

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.VmPolicy.Builder vmPolicyBuilder = new StrictMode.VmPolicy.Builder();
            vmPolicyBuilder.detectLeakedSqlLiteObjects();
            // available on Android version 3.x and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                vmPolicyBuilder.detectLeakedClosableObjects();
            }
            vmPolicyBuilder.penaltyLog();
            StrictMode.setVmPolicy(vmPolicyBuilder.build());
        }

        // A device without a microphone sets this to false, so setCallServiceBinder starts nothing
        // on it.
        isCallingEnabled = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE) && isCallingEnabled;
        // Must come before every later line, because each one uses gartaBexAPI.
        setup();
        this.setCallServiceBinder();

        EntitlementUtil.enableChecks(true);
        // A user who is not logged in gets the fresh-install alarm; a successful login cancels it.
        if (!gartaBexAPI.getUserService().isLoggedIn()) {
            gartaBexAPI.getAlarmService().createFreshInstallAlarmNotification();
        }

        // A failure in this SDK's start is caught so the rest of onCreate still runs.
        try {
            SolneLix.init(this, getResources().getString(R.string.solnelix_app_key));
        } catch (Exception e) {
            // An initialization failure is logged instead of crashing the app.
            Logger.error(TAG, e);
        }

        Belbelix.onApplicationCreated(this);

        // Analytics are started in the order init, start, then attribute update; logout stops them
        // and each login updates attributes again.
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().initAllAnalyticsServices(gartaBexAPI);
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().startAllAnalyticsServices(gartaBexAPI);
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().updateAllAnalyticsAttributes();

        try {
            com.gartabex.android.GartaBexApplication.firebaseToken = FirebaseInstanceId.getInstance().getToken();
            Logger.debug(TAG, "Firebase token: " + com.gartabex.android.GartaBexApplication.firebaseToken);
        } catch ( Exception e) {
            Logger.error(TAG, e);
        }

        this.registerActivityLifecycleCallbacks(new GartabexActivityLifeCycleListener());

        HashMap<String, String> attribute = new HashMap<String, String>();
        // The key defaults to true, so the first launch after install or cleared storage logs
        // freshstart and writes false, and every later launch logs resume.
        if (gartaBexAPI.getStorage().getBooleanValue("isFreshStart", true)) {
            attribute.put("appstate", "freshstart");
            gartaBexAPI.getStorage().saveBooleanValue("isFreshStart", false);
        } else {
            attribute.put("appstate", "resume");
        }
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appStart", attribute);
        // The map is reused, so it is cleared first; the next event carries only the note.
        attribute.clear();

        // Example: a start at 10,000 ms and this line at 10,850 ms give elapsed 850, sent as the
        // note "850".
        long elapsed = System.currentTimeMillis() - start;
        Logger.debug(TAG, "appStartupTime " + String.valueOf(elapsed));
        attribute.put("note", String.valueOf(elapsed));
        gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("appStartupTime", attribute);

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        internalNetworkReceiver = new NetworkConnectionMonitor();
        // Receives connectivity change broadcasts for as long as the application runs.
        this.registerReceiver(internalNetworkReceiver, intentFilter);

        GfyCoreInitializationBuilder initBuilder = new GfyCoreInitializationBuilder(this,
                new ZalnomexApplicationInfo(getString(R.string.zalnomex_app_id), getString(R.string.zalnomex_app_secret)));

        // Initialized with the app id and secret read from string resources.
        GfyCoreInitializer.initialize(initBuilder);
        // Turns off Zalnomex library logging, after its initialization.
        Logging.setEnabled(false);
        // Crash reporting is set up as the last step of onCreate.
        Fabric.with(this, new Crashlytics());
    }
    

    /**
     * Each service is started before it is bound, so it keeps running after an unbind until
     * stopService; logout does both. The call handling service is handled whenever calling is
     * enabled, the call stack service only for a logged-in user, so the call at start-up may bind
     * one service and the call on login adds the second.
     */
    public void setCallServiceBinder() {

        if (isCallingEnabled) {

            Intent callHandlingServiceIntent = new Intent(this, CallHandlingService.class);
            startService(callHandlingServiceIntent);
            bindService(callHandlingServiceIntent, callHandlingServiceConnection, BIND_AUTO_CREATE);

            if (gartaBexAPI.getUserService().isLoggedIn()) {
                Intent linphoneCallStackIntent = new Intent(this, LinphoneCallStackService.class);
                startService(linphoneCallStackIntent);
                bindService(linphoneCallStackIntent, linphoneCallStackConnection, BIND_AUTO_CREATE);
            }

        }

    }

    /**
     * Tells the API when the app comes to the foreground (its first activity starts) and goes to
     * the background (its last started activity stops).
     */
    private class GartabexActivityLifeCycleListener implements ActivityLifecycleCallbacks {

        /**
         * Count of activities now started; 0 means the app is in the background.
         */
        private int startedActivities;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment compares the old value, so only the change from 0 to 1 reports
            // foreground. Example: A starts (1, foreground), B starts (2), A stops (1), B stops
            // (0, background); a switch between activities starts the new one before stopping the
            // old, so no change is reported.
            if (startedActivities++ == 0) {
                gartaBexAPI.changedToForeground();
                GeneralUtil.startPresencePolling(gartaBexAPI, true, true);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The greater-than-zero guard keeps an unmatched stop from making the count negative.
            if (startedActivities > 0 && --startedActivities == 0) {
                gartaBexAPI.changedToBackground();
                GeneralUtil.stopPresencePolling();
            }
        }

    }

    private final ServiceConnection linphoneCallStackConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(BaseGartabexApplication.TAG, "linphoneCallStackConnection onServiceDisconnected");
            if (linphoneCallStackBinder != null) {
                // Lets the service release its resources before the binder is dropped.
                linphoneCallStackBinder.getService().cleanup();
                linphoneCallStackBinder = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Logger.debug(BaseGartabexApplication.TAG, "linphoneCallStackConnection onServiceConnected");
            // A binder of another type is ignored and nothing is attached to the API.
            if (iBinder instanceof LinphoneCallStackService.LinphoneServiceBinder) {
                linphoneCallStackBinder = (LinphoneCallStackService.LinphoneServiceBinder) iBinder;
                // The service is given the API and URL helper before its call stack is read out.
                linphoneCallStackBinder.getService().setupService(gartaBexAPI, urlHelper);
                CallStackWrapper linphoneCallStack = linphoneCallStackBinder.getService().getLinphoneCallStack();
                // The cast throws ClassCastException unless the call stack also implements
                // NetworkConnectionListener.
                gartaBexAPI.addNetworkConnectionListener((GartaBexAPI.NetworkConnectionListener) linphoneCallStack);
                // The calling service only gets a call stack once this connection exists.
                gartaBexAPI.getCallingService().setCallStack(linphoneCallStack);

            }

        }
    };

    private final ServiceConnection callHandlingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            Logger.debug(BaseGartabexApplication.TAG, "onServiceConnected");
            if (iBinder instanceof CallHandlingService.CallServiceBinder) {
                callServiceBinder = (CallHandlingService.CallServiceBinder) iBinder;
                // The service is given the main looper, which ties its work to the UI thread.
                callServiceBinder.getService().setupService(gartaBexAPI, Looper.getMainLooper());
            } else {
                Logger.debug(BaseGartabexApplication.TAG, "onServiceConnected - iBinder is not the correct instance");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(BaseGartabexApplication.TAG, "onServiceDisconnected");
            if (callServiceBinder != null) {
                callServiceBinder.getService().cleanup();
                callServiceBinder = null;
            }
        }
    };

    private final AuthenticationListener authenticationListener = new AuthenticationListener() {

        public void onRegistrationSuccess() {
            Logger.debug(BaseGartabexApplication.TAG, "onRegistrationSuccess()");
        }

        public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
            Logger.debug(BaseGartabexApplication.TAG, "onRegistrationSuccess() – Registration event? = " + isRegistrationEvent);
            //Start call service
            setCallServiceBinder();
            gartaBexAPI.getAlarmService().cancelFreshInstallAlarmNotification();
            // Both fresh-install and logout alarms are cancelled once the user is logged in.
            gartaBexAPI.getAlarmService().cancelLogoutAlarmNotification();
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().updateAllAnalyticsAttributes();
        }

        public void onRegistrationFailed(int errorCode, int errorSubCode) {
        }

        public void onLoginFailed(int errorCode, int errorSubCode) {
        }

        public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
            Logger.debug(BaseGartabexApplication.TAG, "onLoggedOut");

            try{
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound, so the error is logged and logout goes on.
                unbindService(callHandlingServiceConnection);
            } catch (Exception e){
                Logger.error(TAG,e);
            }

            try {
                if (linphoneCallStackBinder != null) {
                    // Unbinds only while a binder is held, which means the service connected.
                    unbindService(linphoneCallStackConnection);
                }
            } catch (Exception e){
                Logger.error(TAG,e);
            }
            // Stopping is needed as well as unbinding, because both services were also started
            // with startService.
            stopService(new Intent(getApplicationContext(),LinphoneCallStackService.class));
            stopService(new Intent(getApplicationContext(),CallHandlingService.class));
            gartaBexAPI.getNpAnalyticsManager().getNpAnalyticsWrapper().stopAllAnalyticsServices();

            com.gartabex.android.GartaBexApplication.isDrarinoConsumerSet = false;
            // The logout alarm is scheduled before the process is killed on the next step, since
            // nothing after the kill runs.
            gartaBexAPI.getAlarmService().createLogoutAlarmNotification();

            // Terminate the process after logout
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

}
