package com.flurry.sdk;

import java.util.List;

/**
 * A titled list of ads.
 */
public interface AdSection {
    String getTitle();

    List<AdImpl> getAds();
}
