/*
 * Checks TapjoyEarning against the Tapjoy SDK by comparing the listener's recorded callbacks in
 * order. Each test connects through init with an app key, then controls content availability and
 * how shown content ends through Tapjoy's static setters. noContent clears availability after
 * every test so that static setting does not carry into the next one.
 */
package com.gartabex.android.earning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.tapjoy.Tapjoy;
import com.gartabex.ads.EarningServiceListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapjoyEarningTest {

    private final List<String> heard = new ArrayList<>();

    /**
     * Records each callback as a short tag, with the error code where there is one, into `heard`.
     */
    private final EarningServiceListener listener = new EarningServiceListener() {
        @Override
        public void onShowVideoError(EarningErrorCode code) {
            heard.add("showError " + code);
        }

        @Override
        public void onWatchVideoError(EarningErrorCode code) {
            heard.add("watchError " + code);
        }

        @Override
        public void onVideoReady() {
            heard.add("ready");
        }

        @Override
        public void onShowVideo() {
            heard.add("show");
        }

        @Override
        public void onWatchVideoSuccess() {
            heard.add("success");
        }
    };

    private final EarningCookieImpl cookie = new EarningCookieImpl(Robolectric.buildActivity(Activity.class).setup().get());

    @After
    public void noContent() {
        Tapjoy.setContentAvailable(false);
    }

    /**
     * A fresh earning is connected with user "user-7" and the given app key. An empty key is used
     * below to get a failed connection.
     */
    private TapjoyEarning connected(String appKey) {
        TapjoyEarning earning = new TapjoyEarning();
        earning.init(cookie, listener, null, "user-7", "usd", "secret", appKey, null);
        return earning;
    }

    @Test
    public void aVideoWatchedToItsEndIsASuccessOfTheUser() {
        TapjoyEarning earning = connected("sdk-key");
        Tapjoy.setContentAvailable(true);
        earning.requestVideo(cookie, "video");
        // Finishing the content with true produces the success callback, after ready and show.
        Tapjoy.finishShownContent(true);

        assertEquals("user-7", Tapjoy.getUserID());
        assertEquals(List.of("ready", "show", "success"), heard);
    }

    @Test
    public void noVideoAClosedVideoAndNoConnectionAreReported() {
        TapjoyEarning earning = connected("sdk-key");
        // Before content is available the request reports NO_VIDEO. Once content is available it
        // gives ready and show, and ending it with false gives watchError FAILED. A connection
        // made with an empty key reports showError FAILED.
        earning.requestVideo(cookie, "video");
        Tapjoy.setContentAvailable(true);
        earning.requestVideo(cookie, "video");
        Tapjoy.finishShownContent(false);
        connected("").requestVideo(cookie, "video");

        assertEquals(List.of("showError NO_VIDEO", "ready", "show", "watchError FAILED", "showError FAILED"), heard);
    }
}
