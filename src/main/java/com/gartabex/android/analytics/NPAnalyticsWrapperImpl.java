/*
 * Sends analytics events to a set of reporters chosen by environment, running all reporter work on
 * a single-thread executor. Tasks therefore run one at a time in the order they were submitted.
 * initAllAnalyticsServices builds each reporter whose name appears in the active-reporters string
 * and adds it to the shared list. Start, stop and log calls then loop over that list under its
 * lock. The static isInitialized flag gates logging, and the static lastAppStatus alternates
 * between appStart and appEnd so each app transition is logged once. destroy empties the list and
 * discards the executor, so no method that queues work may be called after it.
 */
package com.gartabex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.gartabex.analytics.NPAnalyticsReporter;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.network.UrlHelper;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NPAnalyticsWrapperImpl implements NPAnalyticsWrapper, GartaBexAPI.StateChangeListener
{
    private static String TAG = NPAnalyticsWrapperImpl.class.getSimpleName();

    /**
     * Comma-joined reporter names. Each reporter is chosen by a contains check of its
     * REPORTER_NAME against this string.
     */
    private final static String DEFAULT_ACTIVE_REPORTERS = "DNY,FB,FLR";
    private static final String DEFAULT_ACTIVE_REPORTERS_QA = "FB";
    /**
     * Static, so it is shared by all instances. An empty value means no transition has been logged
     * yet.
     */
    private static String lastAppStatus = "";
    private Context mContext;
    private String activeReporters;
    private FirebaseAnalyticsReporter firebaseAnalyticsReporter;
    private FlurryAnalyticsReporter flurryAnalyticsReporter;
    private HouseAnalyticsReporter houseAnalyticsReporter;
    private GoogleAnalyticsReporter googleAnalyticsReporter;
    private TapjoyCRMReporter tapjoyCRMReporter;
    private AdjustCRMReporter adjustCRMReporter;
    /**
     * Having one thread serializes init, start, log and stop tasks in call order.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    private final List< NPAnalyticsReporter > analyticsServiceArrayList =
            new ArrayList<NPAnalyticsReporter>();

    /**
     * Static and public. The constructor and the stop task set it false, the init task sets it
     * true, and log tasks do nothing while it is false.
     */
    public static boolean isInitialized = false;

    public NPAnalyticsWrapperImpl(Context context) {
        isInitialized = false;
        mContext = context;
    }

    @Override
    public void initAllAnalyticsServices(Object npiObject) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Set before reporters are added, which is safe because later tasks run only after
                // this one. It also becomes true when npiObject is not a GartaBexAPI, in which
                // case the list stays empty and logging reaches no reporter.
                isInitialized = true;
                if (npiObject instanceof GartaBexAPI && mContext != null) {
                    activeReporters = getActiveReporters();

                    if (activeReporters.contains(FirebaseAnalyticsReporter.REPORTER_NAME)) {
                        firebaseAnalyticsReporter = new FirebaseAnalyticsReporter(mContext);
                        addAnalyticsService(firebaseAnalyticsReporter);
                    }

                    if (activeReporters.contains(FlurryAnalyticsReporter.REPORTER_NAME)) {
                        // flurry params from remote config
                        String flurryAnalytics = ((GartaBexAPI)npiObject).getFirebaseConfigService().
                                getStringValue("flurry_analytics_id");
                        Logger.debug(TAG, "flurry_analytics_id: " + flurryAnalytics + ", length: " + flurryAnalytics.length() );

                        // Strips backslashes before JSON parsing. For example, {\"k\":1} becomes
                        // {"k":1}.
                        flurryAnalytics = flurryAnalytics.replace("\\", "");
                        Logger.debug(TAG, "flurry_analytics_id: " + flurryAnalytics  + ", length: " + flurryAnalytics.length());

                        // Debug mode is on for every environment except LIVE.
                        ExtendedFlurryAgent.isDebug = ((GartaBexAPI)npiObject).getStorage().
                                getEnvironment().equals(UrlHelper.Environments.LIVE) ? false : true;

                        ExtendedFlurryAgent.FlurryAnalyticsConfig flurryAnalyticsConfig =
                                ExtendedFlurryAgent.FlurryAnalyticsConfig.fromJson(flurryAnalytics);

                        flurryAnalyticsReporter =
                                new FlurryAnalyticsReporter(mContext, flurryAnalyticsConfig);
                        addAnalyticsService(flurryAnalyticsReporter);
                    }

                    if (activeReporters.contains(HouseAnalyticsReporter.REPORTER_NAME)) {
                        houseAnalyticsReporter =
                                new HouseAnalyticsReporter(mContext, (GartaBexAPI)npiObject);
                        addAnalyticsService(houseAnalyticsReporter);
                    }

                    if (activeReporters.contains(GoogleAnalyticsReporter.REPORTER_NAME)) {

                        String trackingId = ((GartaBexAPI)npiObject).getFirebaseConfigService().
                                getStringValue("google_analytics_tracking_id");
                        googleAnalyticsReporter = new GoogleAnalyticsReporter(mContext, trackingId,
                                false);
                        addAnalyticsService(googleAnalyticsReporter);
                    }

                    if (activeReporters.contains(TapjoyCRMReporter.REPORTER_NAME)) {
                        tapjoyCRMReporter = new TapjoyCRMReporter(mContext, (GartaBexAPI)npiObject);
                        addAnalyticsService(tapjoyCRMReporter);
                    }

                    if (activeReporters.contains(AdjustCRMReporter.REPORTER_NAME)) {
                        adjustCRMReporter = new AdjustCRMReporter(mContext, (GartaBexAPI)npiObject);
                        addAnalyticsService(adjustCRMReporter);
                    }
                }
            }
        });
    }

    @Override
    public void updateAllAnalyticsAttributes() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void buildLogEvent(final String eventName, final HashMap<String, String> eventAttributes) {
        // A null or empty name is logged and dropped without queuing a task.
        if (TextUtils.isEmpty(eventName)) {
            Logger.debug("NPAnalyticsWrapperImpl", "screen name null " + (eventAttributes != null ? eventAttributes.toString() : ""));
            return;
        } else {
            Logger.debug("NPAnalyticsWrapperImpl", "eventName " + eventName + " attribute " + (eventAttributes != null ? eventAttributes.toString() : "null"));
        }

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {

                    if(isInitialized) {
                        for (NPAnalyticsReporter analyticsService : analyticsServiceArrayList) {
                            // The Firebase permission flag stays set on the reporter between
                            // calls. It is therefore set before every event: true here, the
                            // caller's value in the three-argument overload, and false in
                            // endTimedLogEvent.
                            if (analyticsService instanceof FirebaseAnalyticsReporter) {
                                ((FirebaseAnalyticsReporter)analyticsService).setSetLogEventPermitted(true);
                                analyticsService.buildLogEvent(eventName, eventAttributes);
                            } else {
                                analyticsService.buildLogEvent(eventName, eventAttributes);
                            }
                        }
                    }

                }
            }
        });
    }

    @Override
    public void buildLogEvent(final String eventName, final HashMap<String, String> eventAttributes, final boolean canContinueLog) {
        // Unlike the two-argument overload, this one does not check for an empty event name.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {
                    if(isInitialized) {
                        for (NPAnalyticsReporter analyticsService : analyticsServiceArrayList) {
                            if (analyticsService instanceof FirebaseAnalyticsReporter) {
                                ((FirebaseAnalyticsReporter)analyticsService).setSetLogEventPermitted(canContinueLog);
                                analyticsService.buildLogEvent(eventName, eventAttributes);
                            } else {
                                analyticsService.buildLogEvent(eventName, eventAttributes);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endTimedLogEvent(final String eventName) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (analyticsServiceArrayList) {
                    if(isInitialized) {
                        for (final NPAnalyticsReporter analyticsService : analyticsServiceArrayList) {
                            if (analyticsService instanceof FirebaseAnalyticsReporter) {
                                ((FirebaseAnalyticsReporter)analyticsService).setSetLogEventPermitted(false);
                                analyticsService.endTimedLogEvent(eventName);
                            } else {
                                analyticsService.endTimedLogEvent(eventName);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void setExecutorService(ExecutorService service) {

    }

    @Override
    public void startAllAnalyticsServices(final Object npi) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // Does not check isInitialized; it starts whatever reporters are registered when
                // this task runs.
                if (npi != null) {
                    if (mContext != null) {
                        synchronized (analyticsServiceArrayList) {
                            for (final NPAnalyticsReporter analyticsService : analyticsServiceArrayList) {
                                analyticsService.start(npi);
                            }
                        }
                    }
                }

            }
        });
    }

    @Override
    public void changedToForegroundFromDelayed() {
        // Logs appStart only after an appEnd. The isFreshStart flag defaults to true, so the first
        // appStart reports freshstart and, once false is saved, later ones report resume.
        if (lastAppStatus.equalsIgnoreCase("appEnd") && mContext != null) {
            // mContext must be the GartaBexApplication instance itself, or this cast throws
            // ClassCastException. getActiveReporters goes through getApplicationContext() instead.
            GartaBexAPI gartaBexAPI = ((GartaBexApplication)mContext).getGartaBexAPI();
            HashMap<String, String> props = new HashMap<>();
            if (gartaBexAPI.getStorage().getBooleanValue("isFreshStart", true)) {
                props.put("appstate", "freshstart");
                gartaBexAPI.getStorage().saveBooleanValue("isFreshStart", false);
            } else {
                props.put("appstate", "resume");
            }
            // The event is queued, but lastAppStatus changes right away on the calling thread.
            buildLogEvent("appStart", props);
            lastAppStatus = "appStart";

        }

    }

    @Override
    public void changedToBackgroundWithDelay()
    {
        // Example sequence: from "" a delayed background logs appEnd, a second one logs nothing,
        // then a foreground logs appStart and the next background logs appEnd again.
        if ((lastAppStatus.equalsIgnoreCase("appStart")) || (lastAppStatus.isEmpty()))
        {
            buildLogEvent("appEnd", new HashMap<String, String>());
            lastAppStatus = "appEnd";
        }
        // The house reporter is notified whether or not appEnd was logged.
        if (houseAnalyticsReporter != null) {
            houseAnalyticsReporter.changedToBackgroundWithDelay();
        }
    }

    @Override
    public void changedToForeground()
    {

    }

    @Override
    public void changedToBackground()
    {

    }
    @Override
    public void stopAllAnalyticsServices() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                // Cleared first so log tasks queued after this one skip the reporters.
                NPAnalyticsWrapperImpl.isInitialized = false;
                if (mContext != null) {
                    synchronized (analyticsServiceArrayList) {
                        for (final NPAnalyticsReporter analyticsService : analyticsServiceArrayList) {
                            analyticsService.stop();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {

        // Runs on the calling thread, not the executor, so it takes effect before any pending
        // task. shutdownNow then discards the queued tasks and interrupts the running one.
        synchronized (analyticsServiceArrayList) {
            analyticsServiceArrayList.clear();
        }

        executorService.shutdownNow();
        executorService = null;
    }

    private void addAnalyticsService(NPAnalyticsReporter report) {
        synchronized (analyticsServiceArrayList) {
            // Skips a reporter that is already listed, as judged by its equals.
            if (!analyticsServiceArrayList.contains(report)) {
                analyticsServiceArrayList.add(report);
            }
        }
    }

    /**
     * Any environment other than LIVE gets the QA list. The application context must be a
     * GartaBexApplication for the cast to succeed.
     */
    private String getActiveReporters() {
        String activeReporters = DEFAULT_ACTIVE_REPORTERS;

        GartaBexAPI gartaBexAPI = ((GartaBexApplication)mContext.getApplicationContext()).getGartaBexAPI();
        if (gartaBexAPI.getStorage().getEnvironment() != UrlHelper.Environments.LIVE){
            activeReporters = DEFAULT_ACTIVE_REPORTERS_QA;
        }

        return activeReporters;
    }
}
