/*
 * Holds fixed flags, identifiers, version strings and service endpoints as compile-time constants.
 */
package com.appnext.core;

/**
 * Constants.
 */
public final class Constants {

  // DEBUG

  public static final boolean DEBUG = false;

  // MISC

  public static final String PACKAGE_NAME = "com.appnext.core";
  public static final String BUILD_TYPE = "release";

  public static final String EMPTY_STRING = "";

  /**
   * Same -1 that AdData2 uses for an unset ad ID.
   */
  public static final int INVALID_ID = -1;

  // VERSION

  public static final String SDK_VERSION = "2.0.6.462";
  public static final String SDK_VERSION_NAME = "4.6.2";

  // VALIDATION

  public static final boolean TEST_MODE = false;

  // URLS

  public static final String CONFIG_URL = "http://cdn.example/tools/sdk/config";
  public static final String API_URL = "https://api.example";
  /**
   * Built by appending SDK_VERSION_NAME, so this path follows that constant.
   */
  public static final String SERVICES_URL = "http://cdn.example/tools/services/"
      + Constants.SDK_VERSION_NAME;

}
