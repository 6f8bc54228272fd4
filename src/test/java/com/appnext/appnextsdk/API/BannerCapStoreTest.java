/*
 * Checks BannerCapStore's window rule: banners recorded as shown within the window stay active and
 * stored, older ones are dropped, and widening the window caps a freshly shown banner.
 */
package com.appnext.appnextsdk.API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BannerCapStoreTest {

    private static com.appnext.core.AppnextAd ad(String banner) throws Exception {
        return new AppnextAd(new JSONObject().put("bannerId", banner).put("urlClick", "-").put("urlImpression", "-"));
    }

    @Test
    public void onlyBannersShownWithinSixHoursAreActive() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long hour = 3600 * 1000;
        long now = System.currentTimeMillis();
        // Seeds the stored list directly. With hour = 3,600,000 ms, old is dated 25,200,000 ms
        // before now and recent 18,000,000 ms before now; commit finishes the write before the
        // store is fetched below.
        context.getSharedPreferences("native_ads_cap", Context.MODE_PRIVATE).edit().putString("list", new JSONArray()
                .put(new JSONObject().put("banner", "old").put("date", now - 7 * hour))
                .put(new JSONObject().put("banner", "recent").put("date", now - 5 * hour)).toString()).commit();
        new Native(context, "pl-1");
        BannerCapStore store = BannerCapStore.getInstance();
        store.recordShown("new");

        ArrayList<com.appnext.core.AppnextAd> ads = new ArrayList<>();
        for (String banner : new String[]{"new", "old", "never", "recent"}) {
            ads.add(ad(banner));
        }
        // Of the four ads, never was never recorded and old lies outside the window, so only
        // recent and new count, with the one shown longer ago first.
        ArrayList<BannerCapStore.ShownBanner> active = store.getActiveBanners(ads);

        assertEquals(2, active.size());
        assertEquals("recent", active.get(0).banner);
        assertEquals("new", active.get(1).banner);
        // The pruned list is written back: old is gone from the stored JSON, which leaves two
        // entries.
        assertEquals(2, new JSONArray(context.getSharedPreferences("native_ads_cap", Context.MODE_PRIVATE)
                .getString("list", "")).length());
    }

    @Test
    public void aBannerShownWithinAMonthLongWindowIsCapped() throws Exception {
        new Native(RuntimeEnvironment.getApplication(), "pl-1");
        BannerCapStore store = BannerCapStore.getInstance();
        store.setWindowHours(30 * 24);
        try {
            store.recordShown("monthly");

            assertTrue(store.isCapped("monthly"));
            assertEquals(1, store.countActive());
        } finally {
            // The store comes from getInstance and is shared, so the window is put back to 6 hours
            // even when an assertion fails.
            store.setWindowHours(6);
        }
    }
}
