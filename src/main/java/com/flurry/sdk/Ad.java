package com.flurry.sdk;

/**
 * An ad as the filters and the SDK's callers see it.
 */
public interface Ad {
    /** The ad property of that name, or null. */
    AdProperty getProperty(String key);

    /** The ad's type; type 2 ads point to an app to install. */
    int getType();

    /** The JSON of the ad's template. */
    String getTemplateJson();

    long d();

    int e();

    String f();

    String g();

    String h();

    /** When non-empty, the ad is accepted without further checks. */
    String i();

    String j();

    /** The ad's id. */
    String getId();

    /** The package of the app a type 2 ad points to. */
    String getPackageName();
}
