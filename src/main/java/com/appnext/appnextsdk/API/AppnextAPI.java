/*
 * Loads native ads for one placement and reports what users do with them. loadAds builds a query
 * URL and hands it to an anonymous AdLoader, which fetches and parses the server's JSON off the
 * main thread. An AdController then returns the outcome on the main thread to the listener set
 * here, with capped banners moved to the end. adClicked and adImpression each send one request on
 * a new thread, and a click's redirect target is opened as an activity through the main-thread
 * handler. Every callback checks the volatile finished flag, which finish() sets, before it
 * reaches a listener.
 */
package com.appnext.appnextsdk.API;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.AdController;
import com.appnext.core.AdLoader;
import com.appnext.core.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Native ads of one placement from the Appnext ad server (Constants.API_URL): loads them as an
 * AppnextAdRequest asks, reports their impressions and clicks, and opens the store a click leads
 * to. Listeners hear on the main thread, until finish().
 */
public class AppnextAPI {

    public interface AppnextAdListener {
        void onAdsLoaded(ArrayList<AppnextAd> ads);

        void onError(String error);
    }

    public interface OnAdOpened {
        void storeOpened();

        void onError(String error);
    }

    /**
     * setCreativeType checks against this list; the default "all" is in it.
     */
    private static final List<String> CREATIVE_TYPES = Arrays.asList("all", "static", "video");

    private final Context context;
    private final String placementID;
    /**
     * Bound to the main looper, so click outcomes reach OnAdOpened on the UI thread even though
     * adClicked's work runs on its own thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppnextAdListener adListener;
    private OnAdOpened onAdOpened;
    private String creativeType = "all";
    /**
     * Callbacks that arrive later read this flag, and volatile makes a finish() from any thread
     * visible to them; nothing here sets it back to false.
     */
    private volatile boolean finished;

    public AppnextAPI(Context context, String placementID) {
        this.context = context;
        this.placementID = placementID;
        // the load callbacks record the banners they deliver
        BannerCapStore.getInstance().init(context);
    }

    public void setAdListener(AppnextAdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnAdOpenedListener(OnAdOpened onAdOpened) {
        this.onAdOpened = onAdOpened;
    }

    /** One of "all", "static", "video"; anything else is refused. */
    public void setCreativeType(String creativeType) {
        // The list holds no null, so a null type is refused as well.
        if (!CREATIVE_TYPES.contains(creativeType)) {
            throw new IllegalArgumentException("Unknown creative type " + creativeType);
        }
        this.creativeType = creativeType;
    }

    /**
     * Category and postback come URL-encoded from the request. The server is asked for one more
     * ad for each banner capped now, so that capped banners can be passed over.
     */
    public void loadAds(AppnextAdRequest request) {
        // Only placementID is encoded here. With a request count of 5 and 2 banners capped now,
        // the query asks for cnt=5+2=7.
        String url = Constants.API_URL + "/ads?pid=" + encode(placementID)
                + "&cat=" + request.getCategory() + "&pbk=" + request.getPostback()
                + "&cnt=" + (request.getCount() + BannerCapStore.getInstance().countActive())
                + "&vidmin=" + request.getMinVideoLength()
                + "&vidmax=" + request.getMaxVideoLength() + "&creative=" + creativeType;
        // Each call makes a new controller, so the listener added below belongs only to this load.
        AdController controller = new AdController();
        controller.setPlacementID(placementID);
        controller.addListener(new AdLoader.LoadListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onLoaded(ArrayList<?> ads) {
                // adListener is read when the result arrives, not when loadAds was called, so a
                // listener set in between still hears it.
                if (!finished && adListener != null) {
                    // The cast is unchecked, but parse below only ever puts this package's
                    // AppnextAd into the list.
                    adListener.onAdsLoaded(cappedLast((ArrayList<AppnextAd>) ads));
                }
            }

            @Override
            public void error(String error) {
                if (!finished && adListener != null) {
                    adListener.onError(error);
                }
            }
        });
        new AdLoader() {
            @Override
            protected ArrayList<?> parse(String response) throws JSONException {
                // A missing "apps" array or an entry without a required field throws
                // JSONException, which AdLoader reports as "Failed parsing response". An empty
                // array ends as "No ads".
                JSONArray apps = new JSONObject(response).getJSONArray("apps");
                ArrayList<AppnextAd> ads = new ArrayList<>();
                for (int i = 0; i < apps.length(); i++) {
                    ads.add(new AppnextAd(apps.getJSONObject(i)));
                }
                return ads;
            }
        }.load(url, controller);
    }

    /**
     * The banners shown within the cap window go after the others, the one shown longest ago
     * first.
     */
    private static ArrayList<AppnextAd> cappedLast(ArrayList<AppnextAd> ads) {
        // The list is reordered in place and then returned. If the ads are A, B, C and the active
        // banners come back as [C, A], the result is B, C, A.
        ArrayList<AppnextAd> capped = new ArrayList<>();
        for (BannerCapStore.ShownBanner shown : BannerCapStore.getInstance()
                .getActiveBanners(new ArrayList<com.appnext.core.AppnextAd>(ads))) {
            for (Iterator<AppnextAd> it = ads.iterator(); it.hasNext(); ) {
                AppnextAd ad = it.next();
                if (ad.getBannerID().equals(shown.banner)) {
                    it.remove();
                    capped.add(ad);
                    // Stopping at the first match moves one ad per active banner, so a second ad
                    // with the same banner id keeps its place in front.
                    break;
                }
            }
        }
        ads.addAll(capped);
        return ads;
    }

    /** Reports the click and opens the store page the server sends it to. */
    protected void adClicked(final AppnextAd ad) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(ad.getClickURL()).openConnection();
                    // Redirects are not followed, so the Location header of the click URL's first
                    // response can be read as the store address.
                    connection.setInstanceFollowRedirects(false);
                    // This call sends the request. Its status code is not checked; only the
                    // presence of a Location header decides the outcome.
                    connection.getResponseCode();
                    final String store = connection.getHeaderField("Location");
                    connection.disconnect();
                    // A response without Location goes through the catch below and so also ends in
                    // the "No internet connection" error.
                    if (store == null) {
                        throw new IOException("no store page");
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finished) {
                                return;
                            }
                            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as the
                            // application context, start the store activity.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(store))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            if (onAdOpened != null) {
                                onAdOpened.storeOpened();
                            }
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!finished && onAdOpened != null) {
                                onAdOpened.onError("No internet connection");
                            }
                        }
                    });
                }
            }
        }, "appnext-click").start();
    }

    /**
     * Sends the impression URL on its own thread. The response code is read only to complete the
     * request, and no listener hears the result.
     */
    protected void adImpression(final AppnextAd ad) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(ad.getImpressionURL()).openConnection();
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    // an impression that can't be reported is not retried
                }
            }
        }, "appnext-impression").start();
    }

    /** Listeners hear nothing more. */
    public void finish() {
        // Loads and clicks already in progress still finish their network work; only their
        // callbacks are skipped.
        finished = true;
    }

    /**
     * Java platforms must support UTF-8, so the IllegalStateException covers a case that cannot
     * arise.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
