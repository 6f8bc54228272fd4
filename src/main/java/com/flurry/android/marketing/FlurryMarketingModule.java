package com.flurry.android.marketing;

import com.flurry.android.FlurryModule;
import com.flurry.sdk.MarketingModule;

/**
 * Module for Flurry marketing SDK
 **/
public final class FlurryMarketingModule implements FlurryModule {

  public static final String MODULE_NAME = "FlurryMarketing";

  /**
   * Private constructor; the module has to be created with options.
   */
  private FlurryMarketingModule() {
  }

  /**
   * Construct an module with specified options for Flurry marketing
   *
   * @param options {@link FlurryMarketingOptions} for module
   */
  public FlurryMarketingModule(FlurryMarketingOptions options) {
    // Null options are rejected here, so registration never receives null options.
    if (options == null) {
      throw new IllegalArgumentException(
          "Must pass in valid FlurryMarketingOptions to initialize Flurry Marketing.");
    }
    // Constructing the module registers this instance with the marketing SDK.
    MarketingModule.register(this, options);
  }
}
