package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Represents a titled collection of {@link AdImpl}s.</p>
 */
public final class AdSectionImpl implements AdSection {
    private String title;
    private List<AdImpl> ads;

    /**
     * Each ad unit becomes one AdImpl tagged with this title as its section id. A null element throws
     * IllegalArgumentException.
     */
    AdSectionImpl(String title, List<AdUnit> adUnits, AdSession session) {
        this.title = title;
        ads = new ArrayList<>();

        setAds(adUnits, session);
    }

    private void setAds(List<AdUnit> adUnits, AdSession session) {
        ads.clear();

        for (AdUnit adUnit : adUnits) {
            ads.add(new AdImpl(adUnit, session, title));
        }
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final List<AdImpl> getAds() {
        return ads;
    }



}
