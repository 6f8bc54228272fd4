/*
 * A process-wide singleton keeps banner IDs with the time each was last shown, mirrored as a JSON
 * array under "list" in a private preferences file. init must run before any other call, because
 * it opens the file and loads the list, which stays null until then. recordShown is the only call
 * that changes entries and saves them; the other queries compare entries against the current time
 * minus the window.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.SharedPreferences;

import com.appnext.core.AppnextAd;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps track of which banners were shown and when, persisted in shared preferences,
 * so that a banner shown within the last windowHours hours counts as capped.
 */
public class BannerCapStore{

    /**
     * With 6 hours, the window is 3600 * 1000 * 6 = 21,600,000 ms. The value is held only in
     * memory and affects later checks.
     */
    private int windowHours = 6;
    private SharedPreferences prefs;
    private ArrayList<ShownBanner> banners;

    /**
     * Returns the first matching entry's date, or -1 if there is none.
     */
    private long getShownDate(String banner) {

        for (ShownBanner shownBanner : banners) {
            if (shownBanner.banner.equals(banner)) {
                return shownBanner.date;
            }
        }

        return -1;
    }

    private static BannerCapStore instance;

    /**
     * Creates the one instance on first call, and all callers share its list and window.
     */
    public static BannerCapStore getInstance() {
        if(instance == null) {
            instance = new BannerCapStore();
        }
        return instance;
    }

    private BannerCapStore() {

    }

    /**
     * A JSON error stops parsing but keeps the entries read so far, so a corrupt value yields a
     * partial or empty list instead of an exception.
     */
    private ArrayList<ShownBanner> loadBanners() {
        ArrayList<ShownBanner> ans = new ArrayList<>();
        String list = this.prefs.getString("list", "[]");
        try {
            JSONArray array = new JSONArray(list);

            for (int i = 0; i < array.length(); i++) {
                ShownBanner banner = new ShownBanner();
                banner.banner = array.getJSONObject(i).getString("banner");
                banner.date = array.getJSONObject(i).getLong("date");

                ans.add(banner);
            }
        } catch (Throwable t) {

        }

        return ans;
    }

    /**
     * An entry whose put fails is skipped.
     */
    private void saveBanners(ArrayList<ShownBanner> banners) {
        JSONArray array = new JSONArray();
        for (int i = 0 ; i < banners.size() ; i++) {
            try {
                JSONObject j = new JSONObject();
                j.put("banner", banners.get(i).banner);
                j.put("date", banners.get(i).date);
                array.put(j);
            } catch (Throwable tt) {

            }
        }
        this.prefs.edit().putString("list", array.toString()).apply();
    }

    /**
     * Removes every entry for this banner and every other entry older than the window, then
     * appends the banner with the current time and saves. After this, the banner has exactly one
     * entry.
     */
    public void recordShown(String banner) {
        for (int i = 0 ; i < banners.size() ; i++) {
            if (banners.get(i).banner.equals(banner)) {
                banners.remove(i);
                i--;
            } else {
                if (System.currentTimeMillis() - (3600L * 1000 * windowHours) > banners.get(i).date) {
                    banners.remove(i);
                    i--;
                }
            }
        }
        ShownBanner b = new ShownBanner();
        b.banner = banner;
        b.date = System.currentTimeMillis();
        banners.add(b);
        saveBanners(banners);
    }

    /**
     * With 6 hours, a banner shown 5 hours ago is capped and one shown 7 hours ago is not. Expired
     * entries are not pruned here.
     */
    public boolean isCapped(String banner) {
        for (int i = 0 ; i < banners.size() ; i++) {
            if (banners.get(i).banner.equals(banner)) {
                if (System.currentTimeMillis() - (3600L * 1000 * windowHours) < banners.get(i).date) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Clears the whole preferences file, not only "list".
     */
    public void clearAll() {
        banners.clear();
        prefs.edit().clear().apply();
    }

    /**
     * Expired entries stay in the list until recordShown prunes them.
     */
    public int countActive() {
        int ans = 0;
        for (int i = 0 ; i < banners.size() ; i++) {
            if (System.currentTimeMillis() - (3600L * 1000 * windowHours) < banners.get(i).date) {
                ans++;
            }
        }

        return ans;
    }

    public void setWindowHours(int hours) {
        this.windowHours = hours;
    }

    /**
     * Returns the capped ads with their shown times, earliest first. getShownDate cannot return -1
     * here, because isCapped already found an entry.
     */
    public ArrayList<ShownBanner> getActiveBanners(ArrayList<AppnextAd> appnextAds) {
        ArrayList<ShownBanner> banners = new ArrayList<>();

        for (AppnextAd banner : appnextAds) {
            if (isCapped(banner.getBannerID())) {
                ShownBanner newBanner = new ShownBanner();
                newBanner.banner = banner.getBannerID();
                newBanner.date = getShownDate(banner.getBannerID());
                banners.add(newBanner);
            }
        }

        Collections.sort(banners);

        return banners;
    }

    public class ShownBanner implements Comparable{
        String banner;
        long   date   = 0;

        public int compareByDate(ShownBanner banner2) {
            return (int) (this.date - banner2.date);
        }

        @Override
        public int compareTo(Object o) {
            return compareByDate((ShownBanner) o);
        }
    }

    /**
     * Each call reopens the file and replaces the in-memory list with the stored one.
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences("native_ads_cap", Context.MODE_PRIVATE);

        banners = loadBanners();
    }
}
