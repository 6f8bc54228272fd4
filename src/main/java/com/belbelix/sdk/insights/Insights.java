/*
 * A process-wide singleton that turns activity resume and pause events and screen on and off
 * broadcasts into Signals and hands them to an UploadQueue. Every public call goes through
 * ClientHolder, which lazily creates one UploadQueue and one ForegroundInsights that shares it,
 * both built from the current ClientConfig. On API 14 and above, onApplicationCreated registers
 * activity lifecycle callbacks. After that, the manual resume and pause hooks return early so
 * events are not tracked twice. A resume registers a screen receiver on the activity and a
 * matching pause removes it. updateConfig rebuilds the holder's state when the config changes.
 */
package com.belbelix.sdk.insights;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.Date;

@SuppressWarnings("all")
public final class Insights {

    @NonNull
    @VisibleForTesting
    final ClientHolder holder = new ClientHolder();

    private Insights() {

    }

    @NonNull
    public static Insights getInstance() {
        return Insights.SingletonHolder.instance;
    }

    public static void refresh(@NonNull Context context) {
        // Twenty seconds, logged as 00:20 because formatElapsedTime is given the delay in seconds.
        final long delay = DateUtils.SECOND_IN_MILLIS * 20;
        Logger.logPrivate("Insights | Refresh[" + "Ad" + "]: " + DateUtils.formatElapsedTime(delay / DateUtils.SECOND_IN_MILLIS));
        AlarmScheduler scheduler = AlarmScheduler.create(context);
        // When create returns null, no refresh is scheduled and nothing else happens.
        if (scheduler != null) {
            scheduler.schedule(System.currentTimeMillis() + delay);
        }
    }

    public void onActivityResumed(@NonNull Activity activity) {
        this.holder.getInsights(activity.getApplicationContext()).onActivityResumed(activity);
    }

    public void onApplicationCreated(@NonNull Application application) {
        this.holder.getInsights(application.getApplicationContext()).onApplicationCreated(application);
    }

    /**
     * Runs the queue's shared job list with no signal. If a load is already running, the callback
     * fires at once.
     */
    public void sendWithCallback(@NonNull Context context, @Nullable Insights.Callback callback) {
        this.holder.getQueue(context.getApplicationContext()).load(callback);
    }

    public void updateConfig(@NonNull Insights.Updater<ClientConfig.InsightsConfigBuilder> update) {
        this.holder.updateConfig(update);
    }

    public void onActivityPaused(@NonNull Activity activity) {
        this.holder.getInsights(activity.getApplicationContext()).onActivityPaused(activity);
    }

    public void sendDefault(@NonNull Context context) {
        this.sendWithCallback(context, null);
    }

    @VisibleForTesting
    static final class SingletonHolder {

        @NonNull
        static final Insights instance = new Insights();

    }

    @VisibleForTesting
    static final class ForegroundInsights extends NoOpInsights {

        /**
         * Fixed for this tracker's life. A config change creates a new tracker with a new queue
         * instead of swapping this one.
         */
        @NonNull
        private final UploadQueue queue;
        /**
         * Once set, this is never reset to null, so the manual onActivityResumed and
         * onActivityPaused calls stay disabled for this tracker.
         */
        @Nullable
        private LifecycleCallbacks lifecycleCallbacks;
        @Nullable
        private ScreenReceiver screenReceiver;
        @Nullable
        private Application application;

        @VisibleForTesting
        ForegroundInsights(@NonNull UploadQueue queue) {
            this.queue = queue;
        }

        /**
         * Each tracked event is a Signal with the given key, value true and the current time. A
         * null build result is dropped without enqueuing.
         */
        private void track(@NonNull String key) {
            Signal signal = new Signal.Builder()
                    .setKey(key)
                    .setValue(true)
                    .setDatetime(new Date())
                    .build();

            if (signal != null) {
                this.queue.enqueue(signal);
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private void registerLifecycle(@NonNull Application application) {
            Logger.logPrivate("Insights | " + "Activity lifecycle callbacks registered");
            this.application = application;

            // On a repeat call, the existing callbacks are unregistered first so the same object
            // is not registered twice.
            if (this.lifecycleCallbacks == null) {
                this.lifecycleCallbacks = new LifecycleCallbacks();
            } else {
                application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }

            application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        }

        private void trackResume(@NonNull Activity activity) {
            // Only one receiver per tracker. If a second activity resumes while the first one's
            // receiver is registered, the first receiver stays.
            if (this.screenReceiver == null) {
                this.screenReceiver = registerScreenReceiver(activity);
            }

            this.track("68C60C9D9DF61B17438427D45879201A");
        }

        private void trackPause(@NonNull Activity activity) {
            // Only the activity whose receiver is registered removes it. If the weak reference was
            // cleared, get returns null and the receiver is left as is.
            if (this.screenReceiver != null && this.screenReceiver.activityRef.get() == activity) {
                activity.unregisterReceiver(this.screenReceiver);
                this.screenReceiver = null;
            }

            this.track("EF0F9CF00816F57521371D517C73FE06");
        }

        @NonNull
        private ScreenReceiver registerScreenReceiver(@NonNull Activity activity) {
            ScreenReceiver screenReceiver = new ScreenReceiver(activity);

            activity.registerReceiver(screenReceiver, screenReceiver.createFilter());

            return screenReceiver;
        }

        /**
         * Unregisters this tracker's receiver and callbacks and registers them on the holder's
         * current tracker.
         */
        private void moveTo(@NonNull ClientHolder holder) {
            // The receiver moves only while its activity is still reachable. updateConfig has
            // already cleared the holder, so getInsights builds a new tracker and queue from the
            // new config. The cast holds because getInsights only ever creates ForegroundInsights.
            Activity activity = this.screenReceiver != null ? this.screenReceiver.activityRef.get() : null;
            if (activity != null) {
                activity.unregisterReceiver(this.screenReceiver);
                ForegroundInsights next = (ForegroundInsights) holder.getInsights(activity.getApplicationContext());
                next.screenReceiver = next.registerScreenReceiver(activity);
            }
            this.screenReceiver = null;
            // Lifecycle tracking moves by unregistering this tracker's callbacks and calling
            // onApplicationCreated on the new tracker, which registers its own.
            if (this.application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
                holder.getInsights(this.application.getApplicationContext()).onApplicationCreated(this.application);
            }
        }

        @Override
        void onActivityResumed(@NonNull Activity activity) {
            // Registered lifecycle callbacks already track resumes
            if (this.lifecycleCallbacks != null) {
                return;
            }
            Logger.logPrivate("Insights | " + "Activity resumed");
            trackResume(activity);
        }

        @Override
        void onApplicationCreated(@NonNull Application application) {
            Logger.logPrivate("Insights | " + "Application created");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                registerLifecycle(application);
            }
        }

        @Override
        void onActivityPaused(@NonNull Activity activity) {
            // Registered lifecycle callbacks already track pauses
            if (this.lifecycleCallbacks != null) {
                return;
            }
            Logger.logPrivate("Insights | " + "Activity paused");
            trackPause(activity);
        }

        @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {
            }

            public void onActivityDestroyed(@NonNull Activity activity) {
            }

            public void onActivityPaused(@NonNull Activity activity) {
                Logger.logPrivate("Insights | " + "Callbacks" + " | " + "Activity paused");
                trackPause(activity);
            }

            public void onActivityResumed(@NonNull Activity activity) {
                Logger.logPrivate("Insights | " + "Callbacks" + " | " + "Activity resumed");
                trackResume(activity);
            }

            @SuppressWarnings("EmptyMethod")
            public void onActivitySaveInstanceState(@NonNull Activity activity, @Nullable Bundle bundle) {
            }

            public void onActivityStarted(@NonNull Activity activity) {
            }

            public void onActivityStopped(@NonNull Activity activity) {
            }

        }

        /**
         * Holds its activity weakly so that a registered receiver does not keep the activity
         * alive.
         */
        private class ScreenReceiver extends BroadcastReceiver {

            @NonNull
            private final WeakReference<Activity> activityRef;

            public ScreenReceiver(@NonNull Activity activity) {
                this.activityRef = new WeakReference<>(activity);
            }

            @NonNull
            public IntentFilter createFilter() {
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                return filter;
            }

            @Override
            public void onReceive(@NonNull Context context, @Nullable Intent intent) {
                // A null intent is ignored. Actions other than screen on and off enqueue nothing.
                if (intent == null) {
                    return;
                }

                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    track("DACFABB058CE510C434166803D12C1A9");
                } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                    track("DE982A27A86C400C078E2D7B2C98B606");
                }
            }

        }
    }

    /**
     * Owns the current config plus the lazily built queue and tracker. Both stay null until first
     * use and after a config change.
     */
    @VisibleForTesting
    static final class ClientHolder {

        @Nullable
        @VisibleForTesting
        UploadQueue queue;
        @NonNull
        private ClientConfig config = new ClientConfig.InsightsConfigBuilder().build();
        @Nullable
        @VisibleForTesting
        NoOpInsights insights;

        private ClientHolder() {

        }

        /**
         * The queue takes the config in force at its first creation and keeps it until
         * updateConfig clears it.
         */
        @NonNull
        private UploadQueue getQueue(@NonNull Context context) {
            if (this.queue == null) {
                this.queue = new UploadQueue.UploadQueueBuilder()
                        .setConfig(config)
                        .build(context);
            }
            return this.queue;
        }

        @NonNull
        private NoOpInsights getInsights(@NonNull Context context) {
            // The tracker is built on the holder's queue, so both share one config.
            if (this.insights == null) {
                this.insights = new Insights.ForegroundInsights(this.getQueue(context));
            }
            return this.insights;
        }

        public void updateConfig(@NonNull Insights.Updater<ClientConfig.InsightsConfigBuilder> update) {
            // The updater receives a fresh builder that is not seeded with the current config, so
            // any setting it does not set goes back to its default.
            ClientConfig config = update.apply(new ClientConfig.InsightsConfigBuilder()).build();
            // Only a changed config drops the queue and the tracker; the old tracker's
            // registrations move to a new one, and the next call rebuilds the rest. An equal
            // config keeps both.
            if (!this.config.equals(config)) {
                NoOpInsights old = this.insights;
                this.config = config;
                this.queue = null;
                this.insights = null;
                if (old instanceof ForegroundInsights) {
                    ((ForegroundInsights) old).moveTo(this);
                }
            }
        }

    }

    /**
     * Base type with empty hooks. The holder keeps its tracker as this type and only ever creates
     * the ForegroundInsights subclass.
     */
    private static class NoOpInsights {

        @SuppressWarnings("EmptyMethod")
        void onActivityResumed(@NonNull Activity activity) {

        }

        @SuppressWarnings("EmptyMethod")
        void onApplicationCreated(@NonNull Application application) {

        }

        @SuppressWarnings("EmptyMethod")
        void onActivityPaused(@NonNull Activity activity) {

        }

    }

    /**
     * Receives a builder and returns the builder to build, usually the same one after its setters
     * have run.
     */
    public interface Updater<T> {

        T apply(@NonNull T object);

    }

    interface Callback {

        void onComplete();

    }
}
