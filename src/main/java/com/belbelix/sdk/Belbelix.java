package com.belbelix.sdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.insights.Insights;
import com.belbelix.sdk.insights.ClientConfig.InsightsConfigBuilder;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Gender;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.user.UserDataStorage;

import java.util.Collection;
import java.util.Date;

/**
 * The main class of Belbelix SDK.
 */
public final class Belbelix {

    @NonNull
    public static final String THREAD_PREFIX = "Belbelix";

    /**
     * Process-wide flag that defaults to false. Only setTestMode changes it.
     */
    private static boolean testMode;

    /**
     * Private so the class can't be instantiated. Every member is static.
     */
    private Belbelix() {
    }

    /**
     * Adds mediation adapter for custom network
     *
     * @param config {@link MediationConfig} info for custom network
     */
    public static void addMediationAdapter(@NonNull MediationConfig config) {
        MediationAdapterRegistry.add(config);
    }

    /**
     * @return true if test mode is active, false otherwise
     */
    public static boolean isTestMode() {
        return testMode;
    }

    /**
     * To be called from within {@link Activity#onPause} method of {@link Activity}
     *
     * @param activity The activity which {@link Activity#onPause} method is called.
     */
    public static void onActivityPaused(@NonNull Activity activity) {
        Insights.getInstance().onActivityPaused(activity);
    }

    /**
     * To be called from within {@link Activity#onResume} method of {@link Activity}
     *
     * @param activity The activity which {@link Activity#onResume} method is called.
     */
    public static void onActivityResumed(@NonNull Activity activity) {
        Insights.getInstance().onActivityResumed(activity);
    }

    /**
     * To be called from within {@link Application#onCreate} method of {@link Application}
     *
     * @param application The application which {@link Application#onCreate} method is called.
     */
    public static void onApplicationCreated(@NonNull Application application) {
        Insights.getInstance().onApplicationCreated(application);
    }

    /**
     * @return The Belbelix Android SDK version string
     */
    @NonNull
    public static String sdkVersion() {
        return "4.5.1";
    }

    /**
     * Sets the log output level.
     * <p/>
     * Setting the debug mode to `true` enables detail log output.
     *
     * @param enabled true to enable debug output, false otherwise
     */
    public static void setDebugMode(boolean enabled) {
        // The SDK logger is updated first, so it changes even when the optional libraries below
        // are absent.
        Logger.setDebugMode(enabled);
        // Class.forName throws when a library is not on the classpath. Each update has its own
        // try, so a missing MRAID class does not skip the VAST update.
        try {
            //update mraid lib debug mode
            Reflector.builderFor(null, "setDebugMode")
                    .forClass(Class.forName("com.belbelix.sdk.mraid.internal.MRAIDLog"))
                    .withParam(boolean.class, enabled)
                    .invoke();
        } catch (Exception ex) {
            // In case of mraid lib not added in your project
        }
        try {
            //update vast lib debug mode
            Reflector.builderFor(null, "setDebugMode")
                    .forClass(Class.forName("com.belbelix.sdk.vast.util.VASTLog"))
                    .withParam(boolean.class, enabled)
                    .invoke();
        } catch (Exception ex) {
            // In case of vast lib not added in your project
            // then don't do anything
        }
    }

    /**
     * Sets the insights server endpoint URL
     *
     * @param url The endpoint URL to set.
     */
    @Keep
    private static void setInsightsEndpoint(@Nullable final String url) {
        // @Keep stops code shrinking from stripping or renaming this private method, which has no
        // direct caller here. A null URL is passed to the builder as is.
        Insights.getInstance().updateConfig(new Insights.Updater<InsightsConfigBuilder>() {
            @NonNull
            @Override
            public InsightsConfigBuilder apply(@NonNull final InsightsConfigBuilder updater) {
                return updater.setUrl(url);
            }
        });
    }

    /**
     * Sets test mode status.
     *
     * @param enabled true to enable test mode, false otherwise
     */
    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    /**
     * Sets the birthday on the user profile.
     *
     * @param birthday The user's birthday.
     */
    public static void setUserBirthday(@Nullable Date birthday) {
        UserDataStorage.getInstance().setUserBirthday(birthday);
    }

    /**
     * Sets the gender on the user profile.
     *
     * @param gender The user's gender.
     */
    public static void setUserGender(@Nullable Gender gender) {
        UserDataStorage.getInstance().setUserGender(gender);
    }

    /**
     * Sets the interests on the user profile.
     *
     * @param interests The user's interests.
     */
    public static void setUserInterests(@Nullable Collection<String> interests) {
        UserDataStorage.getInstance().setUserInterests(interests);
    }

}
