/*
 * Starts MoatAnalytics viewability trackers for views that show received content, and stops them
 * when that content disappears. Trackers are grouped by the view's hash code and then by an
 * impression ID. The impression ID is built from query parameters of the asset URL plus the kit
 * identity's app ID and AAID. startTrackingForEvent and stopTrackingForEvent catch and log every
 * exception, so a bad event never reaches the caller.
 */
package com.drarino.appkit;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.moat.analytics.mobile.emo.MoatAnalytics;
import com.moat.analytics.mobile.emo.MoatFactory;
import com.moat.analytics.mobile.emo.NativeDisplayTracker;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

class EmViewabilityTracker {
    private MoatFactory _factory;
    /**
     * Outer key is view.hashCode() and inner key is the impression ID. One view can hold several
     * trackers when their impression IDs differ.
     */
    private Map<Integer, Map<String, NativeDisplayTracker>> _trackers = new HashMap<>();

    EmViewabilityTracker(Application application) {
        // The analytics SDK is started with the application before the factory that creates
        // trackers.
        MoatAnalytics.getInstance().start(application);
        _factory = MoatFactory.create();
    }

    /**
     * Requires EmKit to have an identity. With arguments "s1" and "c2", app ID "app" and AAID "x",
     * this returns "s1_c2___appx".
     */
    private String getImpressionID(String assetIdentifier, String contentSessionID) {
        EmIdentity drarinoIdentity = EmKit.getInstance().getIdentity();
        String appID = drarinoIdentity.getAppId();
        String aaid = drarinoIdentity.getAAID();
        return assetIdentifier + "_" + contentSessionID + "___" + appID + aaid;
    }

    /**
     * Splits the query on "&" and each pair at its first "=", URL-decoding both halves as UTF-8.
     * "ma=a%20b&co=7" gives {ma="a b", co="7"}, and a repeated key keeps its last value.
     */
    private static Map<String, String> splitQuery(URL url) throws UnsupportedEncodingException {
        Map<String, String> query_pairs = new LinkedHashMap<>();
        try {
            String query = url.getQuery();
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
            return query_pairs;
        }catch(Exception e)
        {
            return query_pairs;
        }
    }

    private void stopAndStoreTracker(int hashcode, String impressionID, NativeDisplayTracker tracker) {
        // Creates the inner map for a view the first time that view is seen.
        Map<String, NativeDisplayTracker> impressionMap = _trackers.get(hashcode);
        if (impressionMap == null) {
            impressionMap = new HashMap<>();
            _trackers.put(hashcode, impressionMap);
        }
        // A tracker already stored under the same impression ID is stopped and replaced, so at
        // most one per ID keeps running.
        if (impressionMap.containsKey(impressionID)) {
            NativeDisplayTracker existingTracker = impressionMap.remove(impressionID);
            existingTracker.stopTracking();
        }
        impressionMap.put(impressionID, tracker);
    }

    void startTrackingForEvent(EmEvent event) {
        try {
            // Throws when no identity exists yet; the catch below logs it, so nothing is tracked
            // before startService.
            String appID = EmKit.getInstance().getIdentity().getAppId(); //always need to track by customer's app ID
            if (event instanceof EmContentAppearEvent) {
                EmContentAppearEvent contentAppearedEvent = (EmContentAppearEvent) event;
                if (contentAppearedEvent.getTransactionID() == null) {return;} //do not start viewability tracking for non-branded content
                View view = contentAppearedEvent.getView();
                contentAppearedEvent.clearView(); //remove imageview as strong reference from event in case we never get the acknowledgement that it appeared, so we don't accidentally have a reference to a view that's positioned off-site

                String advertiser = contentAppearedEvent.getAdvertiserID();
                String campaign = contentAppearedEvent.getCampaignID();
                String adID = contentAppearedEvent.getAdID();
                // Appear events carry no content session or ad instance ID, so no tracker is started for them
            } else if (event instanceof EmContentRecieveEvent) {
                EmContentRecieveEvent contentRecievedEvent = (EmContentRecieveEvent) event;
                View view = contentRecievedEvent.getView();
                contentRecievedEvent.clearView(); //remove imageview as strong reference from event in case we never get the acknowledgement that it appeared, so we don't accidentally have a reference to a view that's positioned off-site
                // Built as the custom parameters handed to the tracker below.
                Map<String, String> moatParams = new HashMap<>();

                URL url = new URL(contentRecievedEvent.getAssetUrl());
                Map<String, String> urlParameters = splitQuery(url);
                String contentSessionID = urlParameters.get("ma");
                String adInstanceID = urlParameters.get("co");
                String advertiser = urlParameters.get("adv");
                String campaign = urlParameters.get("cmp");
                String adID = urlParameters.get("ad");
                // A missing parameter or a view already cleared means no tracker is created.
                if (contentSessionID == null || adInstanceID == null || advertiser == null || campaign == null || adID == null || view == null) { return; }
                String impressionId = getImpressionID(contentSessionID, adInstanceID);
                moatParams.put("moatClientLevel1", advertiser);
                moatParams.put("moatClientLevel2", campaign);
                moatParams.put("moatClientLevel3", adID);
                moatParams.put("moatClientSlicer1", appID);
                moatParams.put("zMoatIID", impressionId);

                // Set-up order: create the tracker, give it the view's Activity, store it
                // (stopping any tracker with the same ID), then start it. A view whose context is
                // not an Activity fails the cast, and the catch logs it.
                NativeDisplayTracker tracker = _factory.createNativeDisplayTracker(view, "emogiinchatdisplay276701930559", moatParams);
                tracker.setActivity((Activity)view.getContext());
                stopAndStoreTracker(view.hashCode(), impressionId, tracker);
                tracker.startTracking();
            }
        } catch (Exception e) {
            EmService.log(e);
        }
    }

    void stopTrackingForEvent(EmEvent event) {
        try {
            // Only disappear events stop tracking; every other event type returns here.
            if (!(event instanceof EmContentDisappearEvent)) { return; }

            EmContentDisappearEvent contentDisappearedEvent = (EmContentDisappearEvent) event;
            View view = contentDisappearedEvent.getView();
            Integer id = view.hashCode();
            if (id != null) {
                // Removes every tracker stored for the view and stops each one. This uses the same
                // hash-code key as stopAndStoreTracker, so the disappear event has to carry the
                // same view.
                Map<String, NativeDisplayTracker> impressionMap = _trackers.remove(id);
                if (impressionMap != null) {
                    for (String impressionID : impressionMap.keySet()) {
                        NativeDisplayTracker tracker = impressionMap.get(impressionID);
                        tracker.stopTracking();
                    }
                }
            }
        } catch (Exception e) {
            EmService.log(e);
        }
    }
}
