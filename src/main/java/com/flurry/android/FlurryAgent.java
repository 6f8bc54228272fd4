package com.flurry.android;

import android.content.Context;

import com.flurry.sdk.ModuleRegistry;
import com.flurry.sdk.ly;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Entry point of the Flurry SDK. The app builds it once with the add-on modules it uses.
 */
public class FlurryAgent {
  private static final List<FlurryModule> addOnModules = new ArrayList<>();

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

  public static class Builder {
    private final List<FlurryModule> modules = new ArrayList<>();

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
      ly.a().a = context.getApplicationContext();
      ModuleRegistry.initModules(context);
    }
  }
}
