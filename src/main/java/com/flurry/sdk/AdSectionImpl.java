package com.flurry.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Represents a titled collection of {@link AdImpl}s.</p>
 */
public final class AdSectionImpl implements AdSection {
    private String a;
    private List<AdImpl> b;

    /**
     * Each ad unit becomes one AdImpl tagged with this title as its section id. A null element throws
     * IllegalArgumentException.
     */
    AdSectionImpl(String title, List<AdUnit> adUnits, AdSession session) {
        this.a = title;
        b = new ArrayList<>();

        a(adUnits, session);
    }

    private void a(List<AdUnit> adUnits, AdSession session) {
        b.clear();

        for (AdUnit adUnit : adUnits) {
            b.add(new AdImpl(adUnit, session, a));
        }
    }

    @Override
    public final String a() {
        return a;
    }

    @Override
    public final List<AdImpl> b() {
        return b;
    }



}
