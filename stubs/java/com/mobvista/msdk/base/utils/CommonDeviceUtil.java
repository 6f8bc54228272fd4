/*
 * Each call reads its value fresh from Android, with nothing cached; the package lookups, network
 * type, IMEI and MAC address turn a failing lookup into an empty string, 0 or -1 instead of
 * throwing.
 */
package com.mobvista.msdk.base.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the MobVista SDK's device helper: app and device values read from Android. Values
 * the app may not read (no permission, no SIM) come back empty.
 */
public class CommonDeviceUtil {
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    /** The Play Store's version name, empty when it is not installed. */
    public static String getGoogleVersion(Context context) {
        PackageInfo info = packageInfo(context, "com.android.vending");
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int orientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPhoneBrand() {
        return Build.BRAND;
    }

    /** The advertising id comes from Play services, which this stand-in does not reach: empty. */
    public static String getGoogleAdId() {
        return "";
    }

    public static String getMCC(Context context) {
        String op = operator(context);
        return op.length() >= 3 ? op.substring(0, 3) : "";
    }

    public static String getMNC(Context context) {
        String op = operator(context);
        return op.length() > 3 ? op.substring(3) : "";
    }

    /** The active network's ConnectivityManager type, -1 when there is none. */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info == null ? -1 : info.getType();
        } catch (SecurityException e) {
            return -1;
        }
    }

    public static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDefaultUserAgent_UI() {
        String agent = System.getProperty("http.agent");
        return agent == null ? "" : agent;
    }

    public static int getDisplayW(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayH(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMacAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String mac = wm == null ? null : wm.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (RuntimeException e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    private static String operator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getNetworkOperator();
        return op == null ? "" : op;
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
