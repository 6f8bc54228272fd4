package com.flurry.android;

import android.content.Context;

import com.flurry.sdk.EventReporter;
import com.flurry.sdk.Logger;
import com.flurry.sdk.ModuleRegistry;
import com.flurry.sdk.ReportConfig;
import com.flurry.sdk.ReportListener;
import com.flurry.sdk.ReportSession;
import com.flurry.sdk.ContextHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point of the Flurry SDK. The app builds it once with the add-on modules it uses.
 */
public class FlurryAgent {
  private static final String TAG = "FlurryAgent";
  private static final List<FlurryModule> addOnModules = new ArrayList<>();
  private static final Map<String, Long> timedEvents = new HashMap<>();
  private static String apiKey;
  private static Context appContext;
  private static boolean logEnabled;
  private static final ReportListener reportListener = request -> {
    if (logEnabled) {
      Logger.log(TAG, "Event logged: " + request.config.eventName + " " + request.args);
    }
  };
  private static long continueSessionMillis = 10000;
  private static ReportSession session;
  private static long sessionEndedAt;

  protected FlurryAgent() {
  }

  /**
   * The modules added through {@link Builder#withModule}.
   */
  public static List<FlurryModule> getAddOnModules() {
    synchronized (addOnModules) {
      return Collections.unmodifiableList(new ArrayList<>(addOnModules));
    }
  }

  /**
   * Starts a session, or goes on with the last one if it ended less than the continue-session
   * time ago. Events are logged only inside a session.
   */
  public static synchronized void onStartSession(Context context) {
    long now = System.currentTimeMillis();
    if (session == null || (sessionEndedAt != 0 && now - sessionEndedAt > continueSessionMillis)) {
      session = new ReportSession();
    }
    sessionEndedAt = 0;
  }

  public static synchronized void onEndSession(Context context) {
    sessionEndedAt = System.currentTimeMillis();
  }

  /**
   * Reports the event into the current session; a timed event is remembered until
   * {@link #endTimedEvent} reports its duration. Dropped before build or outside a session.
   */
  public static synchronized void logEvent(String eventName, Map<String, String> params, boolean timed) {
    if (apiKey == null || session == null || sessionEndedAt != 0) {
      Logger.log(TAG, "Event dropped, no session: " + eventName);
      return;
    }
    if (timed) {
      timedEvents.put(eventName, System.currentTimeMillis());
    }
    EventReporter.reportEvent(new ReportConfig(eventName),
        params != null ? new HashMap<>(params) : new HashMap<>(), appContext, session, reportListener, 1);
  }

  public static synchronized void endTimedEvent(String eventName) {
    Long start = timedEvents.remove(eventName);
    if (start != null) {
      Map<String, String> params = new HashMap<>();
      params.put("duration", String.valueOf(System.currentTimeMillis() - start));
      logEvent(eventName, params, false);
    }
  }

  public static class Builder {
    private final List<FlurryModule> modules = new ArrayList<>();
    private boolean logEnabled;
    private long continueSessionMillis = 10000;

    public Builder withLogEnabled(boolean logEnabled) {
      this.logEnabled = logEnabled;
      return this;
    }

    public Builder withContinueSessionMillis(long millis) {
      this.continueSessionMillis = millis;
      return this;
    }

    /**
     * Starts analytics for the app's API key, then builds as {@link #build(Context)}.
     */
    public void build(Context context, String apiKey) {
      if (apiKey == null || apiKey.isEmpty()) {
        throw new IllegalArgumentException("API key not specified");
      }
      synchronized (FlurryAgent.class) {
        FlurryAgent.apiKey = apiKey;
        FlurryAgent.appContext = context.getApplicationContext();
        FlurryAgent.logEnabled = logEnabled;
        FlurryAgent.continueSessionMillis = continueSessionMillis;
      }
      build(context);
    }

    public Builder withModule(FlurryModule module) {
      modules.add(module);
      return this;
    }

    /**
     * Adds the modules, then initialises the SDK components registered so far; a component whose
     * module was not added throws.
     */
    public void build(Context context) {
      synchronized (addOnModules) {
        addOnModules.addAll(modules);
      }
      ContextHolder.getInstance().context = context.getApplicationContext();
      ModuleRegistry.initModules(context);
    }
  }
}
