/*
 * Meets the EarningsWrapper contract by opening an in-app video activity on an ad-grid URL, not by
 * calling an ad SDK. requestVideo hands the work to a single-thread executor. The URL is built
 * from a fixed publisher id, the user id stored by init, a random request id and a property
 * derived from the logged-in user's currency type. The code then registers one application-wide
 * lifecycle callback and starts SambaRewardedVideoActivity with the URL. Static helpers find a
 * non-loopback local address or a WebView user agent. A discovery routine runs a STUN test to find
 * a public IPv4 address, and a network-disconnect callback clears the cached network IP.
 */
package com.gartabex.android.earning;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.gson.Gson;
import com.gartabex.ads.EarningCookie;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.ads.EarningsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.activity.SambaRewardedVideoActivity;
import com.gartabex.android.network.stun.DiscoveryInfo;
import com.gartabex.android.network.stun.DiscoveryTest;
import com.gartabex.android.network.stun.attribute.MessageAttributeException;
import com.gartabex.android.network.stun.header.MessageHeaderParsingException;
import com.gartabex.android.network.stun.util.UtilityException;
import com.gartabex.configuration.FirebaseConfigService;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class SambaEarning implements EarningsWrapper, GartaBexAPI.NetworkConnectionListener {

    private static String TAG = SambaEarning.class.getSimpleName();

    /**
     * Sent as the publisher id in every ad-grid URL.
     */
    private static final String PUBLISHER_ID = "10";

    private static final String CONFIG_PRIORITY_TAG = "vid_priority_samba";

    /**
     * Joined to the user's currency type to form the userProperties URL value; currency type "X"
     * gives SAMBA_ANDROID_X.
     */
    private static final String PREFIX_ADD_PARAMETERS = "SAMBA_ANDROID_";

    private final UrlHelper urlHelper;

    private final Context context;

    private final OkHttpClient client;

    private final Gson gson;

    /**
     * Empty until init stores the caller's id; requestAdGrid puts this value into the URL, so a
     * request made before init sends an empty user id.
     */
    private String userId = "";

    private EarningServiceListener earningServiceListener;

    private int videoAdPriority = 0;

    public SambaEarning(Context context, UrlHelper sambaUrlHelper) {

        this.urlHelper = sambaUrlHelper;
        this.context = context;
        client = new OkHttpClient();
        gson = new Gson();
    }

    /**
     * A single worker thread keeps ad-grid requests off the caller's thread and runs them one at a
     * time, in the order submitted.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns the first non-loopback address of the requested family, in interface enumeration
     * order. A ':' in the address marks it as IPv6. IPv6 results lose any % zone suffix and are
     * upper-cased, so fe80::1%wlan0 becomes FE80::1. No match, or any exception, yields an empty
     * string.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        final boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                return delim < 0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getIPAddress exception: " + ex);
        }
        return "";
    }

    /**
     * Runs the same search as getIPAddress but skips the interface named dummy0. It returns the
     * InetAddress itself, or null when nothing matches or enumeration throws.
     */
    private static InetAddress getInetAddress(boolean ipv4) {

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {

                if ("dummy0".equalsIgnoreCase(intf.getDisplayName())) {
                    continue;
                }

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        final boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (ipv4) {
                            if (isIPv4) {
                                return addr;
                            }
                        } else {
                            if (!isIPv4) {
                                return addr;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getIPAddress exception: " + ex);
        }
        return null;
    }

    /**
     * From API 17 the public default user agent is used. Below that, the hidden
     * WebSettings(Context, WebView) constructor is tried through reflection, then a new WebView is
     * built. If all of these fail the error is logged and null returned.
     */
    public static String getDefaultUserAgentString(Context context) {

        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return NewApiWrapper.getDefaultUserAgent(context);
        }

        try {
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            // setAccessible is reset in finally, so the constructor is not left accessible even
            // when newInstance throws.
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // Reflection failed
        }

        try {
            return new WebView(context).getSettings().getUserAgentString();
        } catch (Exception e) {
            // Platform failure
            Logger.error(TAG, e);
            return null;
        }
    }

    /**
     * Keeps the API 17 call in its own class, so it is only reached after the version check in
     * getDefaultUserAgentString passes.
     */
    @TargetApi(17)
    private static class NewApiWrapper {

        private NewApiWrapper() {
            // Prevent instantiation
        }

        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    @Override
    public void requestVideo(final EarningCookie cookie, final String unusedParam) {

        // All ad-grid work, including the user lookup and startActivity, runs on the executor
        // thread; the extra string passed in is not forwarded.
        executor.execute(new Runnable() {
            @Override
            public void run() {
            requestAdGrid(cookie, null);
            }
        });
    }

    private String currentNetworkIp = null;

    /**
     * Chooses a local address by network type. On an active Wi-Fi connection it prefers IPv4 and
     * falls back to IPv6; otherwise it does the reverse. An IPv4 address becomes the local end of
     * a STUN discovery test, and the public IP found is returned. An IPv6 address is returned as
     * it is, and no address or a failed test gives null.
     */
    private String doNetworkIpDiscover() {

        String networkIpAddress = null;

        InetAddress inetAddress = null;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnectedOrConnecting() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            inetAddress = getInetAddress(true);

            if (inetAddress == null) {
                    inetAddress = getInetAddress(false);
            }

        } else {   //mobile data
            inetAddress = getInetAddress(false);
            if (inetAddress == null) {
                inetAddress = getInetAddress(true);
            }
        }



        if (isIpv4(inetAddress)) {

            DiscoveryTest test = new DiscoveryTest(inetAddress, 0, "stun.voip.example", 3478);
            DiscoveryInfo discoveryInfo = null;
            // Each of the four caught exceptions is printed and leaves discoveryInfo null, so the
            // method returns null.
            try {
                discoveryInfo = test.test();
            } catch (UtilityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (MessageAttributeException e) {
                e.printStackTrace();
            } catch (MessageHeaderParsingException e) {
                e.printStackTrace();
            }
            Logger.debug(TAG, "test result: " + discoveryInfo);

            if (discoveryInfo != null && discoveryInfo.getPublicIP() != null) {
                networkIpAddress = discoveryInfo.getPublicIP().getHostAddress();
            }


        } else {
            if (inetAddress != null) {
                networkIpAddress = inetAddress.getHostAddress();
            }
        }

        return networkIpAddress;

    }

    /**
     * Null counts as not IPv4; otherwise a ':' in the host address marks IPv6.
     */
    private boolean isIpv4 (InetAddress inetAddress) {

        boolean ipv4 = false;

        if (inetAddress != null) {
            String networkIpAddress = inetAddress.getHostAddress();
            ipv4 = networkIpAddress.indexOf(':') < 0;
        }

        return ipv4;
    }

    /**
     * Needs a logged-in user, since getLoggedInUser() is dereferenced without a check; that user's
     * currency type becomes the userProperties value. The lifecycle callback is registered before
     * the activity starts, so the activity's pause is logged.
     */
    private void requestAdGrid(EarningCookie cookie, String adId) {

        // A fresh random UUID per call makes each ad-grid URL distinct.
        String requestId = UUID.randomUUID().toString();
        String gartaBexCurrencyType = ((GartaBexApplication) ((EarningCookieImpl) cookie).getContext().getApplicationContext()).getGartaBexAPI().getUserService().getLoggedInUser().getCurrencyType();

        String userProperties = PREFIX_ADD_PARAMETERS.concat(gartaBexCurrencyType);

        String requestVideoUrl = urlHelper.getSambaVideoAdGridUrl(PUBLISHER_ID, userId, requestId, adId, userProperties);

        Logger.debug(TAG, "requestAdGrid requestVideoUrl: " + requestVideoUrl);

        registerActivityLifeCycleListener(cookie);

        EarningCookieImpl earningCookieImpl = (EarningCookieImpl) cookie;
        // The activity is started from the executor thread, with the cookie's activity as its
        // origin; the URL goes to it as an intent extra.
        Intent intent = new Intent(earningCookieImpl.getActivity(), SambaRewardedVideoActivity.class);
        intent.putExtra("", requestVideoUrl);
        earningCookieImpl.getActivity().startActivity(intent);
    }

    private String adId = null;

    /**
     * Fetches the advertising id once and caches it in adId. A caught failure leaves adId
     * unchanged, so a later call tries again. The Play services lookup blocks and must not run on
     * the main thread.
     */
    public String getAdvertisingId(Context context) {

        if (TextUtils.isEmpty(adId)) {

            try {
                adId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();

            } catch (IOException e) {
                Logger.error(TAG, "IOException: " + e);
            } catch (GooglePlayServicesNotAvailableException e) {
                Logger.error(TAG, "GooglePlayServicesNotAvailableException: " + e);
            } catch (GooglePlayServicesRepairableException e) {
                Logger.error(TAG, "GooglePlayServicesRepairableException: " + e);
            } catch (RuntimeException e) {
                Logger.error(TAG, "RuntimeException: " + e);
            }
            Logger.debug(TAG, "1. Ad ID = " + adId);
        } else {
            Logger.debug(TAG, "2. Ad ID = " + adId);
        }


        return adId;
    }

    @Override
    public void showOfferWall(EarningCookie cookie, String s) {

    }

    @Override
    public void init(EarningCookie cookie, EarningServiceListener earningServiceListener, String currencyType, String userId, String currencyName, final String appSecret, final String appKey, Date birthday) {

        this.earningServiceListener = earningServiceListener;
        this.userId = userId;
    }

    private Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;

    /**
     * Registers at most once per instance: the field is both the guard and the holder, assigned
     * inside the register call. The callback only logs pauses of any activity in the application.
     */
    private void registerActivityLifeCycleListener(EarningCookie cookie) {

        if (activityLifecycleCallbacks != null) {
            return;
        }

        EarningCookieImpl earningCookieImpl = (EarningCookieImpl) cookie;
        GartaBexApplication application = (GartaBexApplication) ((earningCookieImpl.getContext().getApplicationContext()));

        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

                Logger.debug(TAG, "onActivityPaused");
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void networkConnected() {

        Logger.debug(TAG, "networkConnected");


    }

    @Override
    public void networkDisconnected() {

        Logger.debug(TAG, "networkDisconnected");

        // Clears the cached IP when the network goes away.
        currentNetworkIp = null;
    }

    @Override
    public void onPause(Object context) {

    }

    @Override
    public void onResume(Object context) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onStart(Object context) {

    }

    @Override
    public void onDestroy(Object context) {

    }

    @Override
    public void onStop(Object context) {

    }

    @Override
    public int getVideoAdPriority() {
        return videoAdPriority;
    }

    @Override
    public void loadVideoAdPriorityFromConfig(FirebaseConfigService firebaseConfigService) {
        // Reads the integer stored under vid_priority_samba; the value is only kept here and
        // returned by getVideoAdPriority.
        videoAdPriority = firebaseConfigService.getIntegerValue(CONFIG_PRIORITY_TAG);
        Logger.debug(TAG, "setVideoAdPriority videoAdPriority: " + videoAdPriority);
    }


}
