/*
 * Static helpers for app and device state: version lookups with fallback values, SDK-level checks,
 * network and interruption-filter checks, intent debugging text, and handing phone numbers to
 * system dialer apps. Presence polling keeps class-wide state (last update time, the current
 * interval and one shared Timer with at most one scheduled task), and every change to it is made
 * under the class monitor. invokeDialerForPhoneNumber relies on getSupportedApps and isSystemApp
 * to choose which activities to start.
 */
package com.gartabex.android.util;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.R;
import com.gartabex.data.Tptn;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GeneralUtil {

	public static boolean shouldOverrideDebug = false;
	private static final String TAG = GeneralUtil.class.getName();
	public static boolean allowRateUsModal = false;
	public static long presencePollTimeout = 5 * 1000;
	public static int presenceOnlineMaxMinutes = 1;
	private static long lastPresenceUpdateTime;
	private static final long PRESENCE_FETCH_THRESHOLD = 5 * 1000;

	private static TimerTask timerTask;
	/**
	 * One Timer thread serves the whole class; cancelling a task does not stop this timer.
	 */
	private static final Timer timer = new Timer();
	public static boolean longIntoFile = false;
	private static final String SKYPE_PACKAGE_NAME = "com.skype.";

	/**
	 * True only when the SIM operator name equals "gartabex" (any case) and the SIM state is
	 * READY. Any other operator name gives false.
	 */
	public static boolean isSimCardReady(Context context) {
		// A null TelephonyManager leaves the result false.
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean isSimReady = false;

        if (telephonyManager != null) {
			int simState = telephonyManager.getSimState();
            String simOperator = telephonyManager.getSimOperatorName();
			if (!TextUtils.isEmpty(simOperator) && simOperator.equalsIgnoreCase("gartabex")) {
				if (simState == TelephonyManager.SIM_STATE_READY) {
					isSimReady = true;
				}
			}
		}
		return isSimReady;

	}

	public static String getAppNetworkId(Context context) {
		return context.getString(com.gartabex.android.R.string.app_network_id);
	}

	/**
	 * Integer.MIN_VALUE marks both a missing PackageManager and any exception during lookup, so
	 * callers cannot mistake it for a real version code.
	 */
	public static int getAppVersion(Context context) {
		try {
			final PackageManager packageManager = context.getPackageManager();
			if (packageManager == null) {
				return Integer.MIN_VALUE;
			}
			return packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			Logger.error(TAG, e);
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * Returns the empty string when there is no PackageManager or the lookup throws.
	 */
	public static String getAppVersionName(Context context) {
		String appVersion = "";
		try {
			final PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				appVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, e);
		} catch (RuntimeException e) {
			Logger.error(TAG, e);
		}
		return appVersion;
	}
	
	/**
	 * Only the first connected network in the array decides the result; for example, if a
	 * connected Wi-Fi entry comes before a connected mobile one, the result is false.
	 */
	public static boolean isMobileNetwork(final Context context) {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean ret = false;
		if (manager != null) {
			NetworkInfo[] infos = manager.getAllNetworkInfo();
			for (NetworkInfo info : infos) {
				if (info != null && info.isConnected()) {
					Logger.debug(TAG, "isNetworkConnected ? " + info.getTypeName() + " " + info.getSubtypeName() + " detailed " + info.getDetailedState());
					if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
						ret = true;
					}
					break;
				}
			}
		}
		return ret;

	}

    /**
     * Below API 23 or with a null manager the result is false. FILTER_ALL gives false; PRIORITY,
     * ALARMS and NONE give true; any other value stays false.
     */
    public static boolean isZenModeEnabled(NotificationManager manager)
    {
        boolean isZenMode = false;
	    Logger.debug(TAG, "Build device = " + android.os.Build.DEVICE);

        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final int flags = manager.getCurrentInterruptionFilter();
			Logger.debug(TAG, "currentInterruptionFilter " + flags);
			switch (flags)
			{
				case NotificationManager.INTERRUPTION_FILTER_ALL:
					break;
				case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
				case NotificationManager.INTERRUPTION_FILTER_ALARMS:
				case NotificationManager.INTERRUPTION_FILTER_NONE:
					isZenMode = true;
					break;
			}

        }
        return isZenMode;
    }

	/**
	 * Null or unparsable input yields defaultValue; for example, "12a" returns the default. The
	 * return inside finally supplies the result on every path.
	 */
	public static int parseInteger(String input, int defaultValue) {
		int result = defaultValue;
		try {
			if (input != null) {
				result = Integer.parseInt(input);
			}
		} catch (NumberFormatException e) {
			Logger.debug("parseInteger", "Could not parse an integer @ input: " + input + " |  " + e.getMessage());
		} finally {
			return result;
		}
	}

	/**
	 * Builds "key value (class) " for each extra; a null intent or an intent without extras gives
	 * the empty string.
	 */
	public static String showIntentData(Intent data) {
		StringBuilder sb = new StringBuilder();
		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Set<String> keys = bundle.keySet();
				for (final String key : keys) {
					Object value = bundle.get(key);
					sb.append(String.format("%s %s (%s) ", key, (value != null ? value.toString() : "null"), (value != null ? value.getClass().getName() : "null")));
				}

			}
		}
		return sb.toString();
	}

	public static boolean isKitkat() {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ret = true;
		}
		return ret;
	}

	public static boolean isLollipopMR1() {
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			ret = true;
		}
		return ret;
	}


	public static void startPresencePolling(final GartaBexAPI gartaBexAPi, boolean fetch, boolean isOnline) {
		synchronized (GeneralUtil.class) {
			// The interval starts at 5000 ms; while online it becomes presenceOnlineMaxMinutes *
			// 4, raised to at least 60000. With the default of 1, 4 becomes 60000.
			presencePollTimeout = PRESENCE_FETCH_THRESHOLD;

			if (isOnline) {
				presencePollTimeout = presenceOnlineMaxMinutes * 4;
				// never poll more often than once a minute while online
				if (presencePollTimeout < 60000L) {
					presencePollTimeout = 60000L;
				}
			}

			// fetch forces an immediate update. Otherwise an update runs only once the interval
			// has passed since the last one, and the running task is cancelled so a new one is
			// scheduled below with the current interval.
			if (fetch || (System.currentTimeMillis() - lastPresenceUpdateTime) > presencePollTimeout) {
				lastPresenceUpdateTime = System.currentTimeMillis();
				// Re-entering the class monitor here is allowed because Java monitors are
				// reentrant.
				stopPresencePolling();
				gartaBexAPi.getContactsService().updatePresence(fetch, true);
			}

			// A task is created only when none exists, so repeat calls that skip the update do not
			// stack timers. Its first run comes one interval after scheduling.
			if (timerTask == null) {
				timerTask = new TimerTask() {

					@Override
					public void run() {
						gartaBexAPi.getContactsService().updatePresence(false, false);
					}
				};
				timer.schedule(timerTask, GeneralUtil.presencePollTimeout, GeneralUtil.presencePollTimeout);
			}
		}
	}

	public static void stopPresencePolling() {
		synchronized (GeneralUtil.class) {
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}
	}

	public static boolean isHoneycomb() {
		boolean isHoneycomb = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			isHoneycomb = true;
		}
		return isHoneycomb;
	}


	/**
	 * Decided by SDK level alone: true only below API 14.
	 */
	public static boolean isLowEndDevice(Context context) {
		boolean ret = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ret = true;
		}
		return ret;
	}

	public static void closeClosable(Cursor closeable) {
		// A null cursor is ignored, and errors from close are logged rather than thrown.
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (Exception ex) {
			Logger.error("GeneralUtil -> closeClosable()", ex);
		}
	}

	public static boolean isTablet(Context context) {
		boolean isTablet = false;
		try {
            // A null context or a missing resource gives false.
            isTablet = context != null && context.getResources().getBoolean(R.bool.is_tablet);
        } catch (Exception ex) {
			Logger.error(TAG, ex);
		}
		Logger.debug(TAG, "Is this a tablet? \u2013 " + isTablet);
		return isTablet;
	}

	public static String getAppName(Context context) {
		return context.getString(com.gartabex.android.R.string.app_name);
	}

	public static Tptn getValidNPTNFromUser(final User user) {
		Tptn ret = null;
		// The last non-null entry with a non-empty phone number wins; for example, entries with
		// "", "123" and "456" return the one with "456". Null is returned when none qualify.
		for (final Tptn alias : user.getCurrentPersona().getTptns()) {
			if (alias != null) {
				if (!TextUtils.isEmpty(alias.getPhoneNumber())) {
					ret = alias;
				}
			}
		}
		return ret;
	}

	/**
	 * Builds a tel: URI intent with the given action. If no system app matches an ACTION_CALL
	 * intent, it recurses once with ACTION_DIAL. For any other action with no match, it starts the
	 * generic intent and leaves resolution to the system.
	 */
	public static void invokeDialerForPhoneNumber(Context context, String string, String action){

        Intent dialerIntent = new Intent();
        dialerIntent.setAction(action);
        dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Uri uri = Uri.fromParts("tel", string, null);
        dialerIntent.setData(uri);

        List<ComponentName> supportedPackages = getSupportedApps(context, dialerIntent);
        if(supportedPackages.isEmpty())
		{
			if(!action.equalsIgnoreCase(Intent.ACTION_CALL))
			{
				context.startActivity(dialerIntent);
				return;
			}
			invokeDialerForPhoneNumber(context, string, Intent.ACTION_DIAL);
		}
		else
		{
			// Logs an analytics event carrying the number, then starts every matching component in
			// turn; a failure for one is logged and the loop moves on.
			HashMap<String, String> mapMVNOHandoff = new HashMap<>(1);
			mapMVNOHandoff.put("phonenumber", string);
			((GartaBexApplication)context.getApplicationContext()).getGartaBexAPI().getNpAnalyticsManager().getNpAnalyticsWrapper().buildLogEvent("mvnoNativeDialerHandoff", mapMVNOHandoff);
	        for(ComponentName name : supportedPackages)
	        {
	            try {
			        Intent intent = new Intent(action);
			        intent.setComponent(name);
			        intent.setData(uri);
			        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                context.startActivity(intent);
	            } catch (Exception ex) {
	                Logger.error(TAG, ex);
	            }
	        }
        }

    }

    /**
     * True for system apps and updated system apps; an unknown package logs its stack trace and
     * gives false.
     */
    private static boolean isSystemApp(PackageManager pm, String pkgName) {
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
            int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
            return (appInfo.flags & mask) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static List<ComponentName> getSupportedApps(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // GET_RESOLVED_FILTER fills ResolveInfo.filter, which the loop needs for its category
        // check.
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
        List<ComponentName> supportedPackages = new ArrayList<ComponentName>();
        for (ResolveInfo info : activities) {
            ActivityInfo activityInfo = info.activityInfo;
            IntentFilter filter = info.filter;
            if (filter == null) {
                // skip entries without a resolved filter
                continue;
            }

            // Implicit startActivity only reaches activities whose filter has CATEGORY_DEFAULT, so
            // entries without it are skipped.
            if(!filter.hasCategory(Intent.CATEGORY_DEFAULT))
            {
                continue;
            }

            String pkgName = activityInfo.packageName;
            String activityName = activityInfo.name;
            Log.d("MainActivity","info "+pkgName+" ===== "+activityName+" isSystemApp "+isSystemApp(pm,activityInfo.packageName));
            // Keeps system apps only, excluding any package whose name starts with the
            // SKYPE_PACKAGE_NAME prefix.
            if (isSystemApp(pm,activityInfo.packageName) && !pkgName.startsWith(SKYPE_PACKAGE_NAME)) {
                supportedPackages.add(new ComponentName(pkgName, activityName));
            }
        }
        Logger.debug("MainActivity", "supportedPackages " + supportedPackages);
        return supportedPackages;

    }

}
