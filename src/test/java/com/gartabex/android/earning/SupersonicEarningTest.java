/*
 * Drives SupersonicEarning through IronSource under Robolectric, recording every analytics event
 * and listener callback into `heard`. App replaces the application so getGartaBexAPI returns a
 * chain of dynamic proxies ending in an analytics wrapper that logs its first two arguments. A
 * proxy listener logs each callback name with its first argument. The test requests a video with
 * none available, then with one available, finishes the shown video, and compares the gender, the
 * placement and the exact event sequence.
 */
package com.gartabex.android.earning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.gartabex.ads.EarningServiceListener;
import com.gartabex.analytics.NPAnalyticsManager;
import com.gartabex.analytics.NPAnalyticsWrapper;
import com.gartabex.android.GartaBexApplication;
import com.gartabex.android.util.LogCatLogger;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.util.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = SupersonicEarningTest.App.class)
public class SupersonicEarningTest {

    /** The Application with the test's API and none of the app's start-up. */
    public static class App extends GartaBexApplication {
        /**
         * Set by the test before SupersonicEarning runs. onCreate is left empty so no app start-up
         * happens.
         */
        GartaBexAPI api;

        @Override
        public GartaBexAPI getGartaBexAPI() {
            return api;
        }

        @Override
        public void onCreate() {
        }
    }

    private final List<String> heard = new ArrayList<>();

    /**
     * Every method of the single interface is routed to the handler, so this works only for
     * interface types.
     */
    private <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void aVideoOfTheCurrencysPlacementIsShownAndOnlyItsRewardIsASuccess() {
        Logger.initialize(new LogCatLogger());
        IronSource.reset();
        // The handler reads args[0] and args[1], so every wrapper method the earning code calls
        // must be given at least two arguments.
        NPAnalyticsWrapper analytics = proxy(NPAnalyticsWrapper.class, (p, method, args) -> {
            heard.add("event " + args[0] + " " + args[1]);
            return null;
        });
        // Whatever getter is called on api yields manager, and whatever is called on manager
        // yields analytics, so any lookup path reaches the recorder.
        NPAnalyticsManager manager = proxy(NPAnalyticsManager.class, (p, method, args) -> analytics);
        ((App) RuntimeEnvironment.getApplication()).api = proxy(GartaBexAPI.class, (p, method, args) -> manager);
        EarningServiceListener listener = proxy(EarningServiceListener.class, (p, method, args) -> {
            // args is null for callbacks with no parameters, so only the method name is recorded
            // for those.
            heard.add(method.getName() + (args != null ? " " + args[0] : ""));
            return null;
        });
        EarningCookieImpl cookie = new EarningCookieImpl(Robolectric.buildActivity(Activity.class).setup().get());
        SupersonicEarning earning = new SupersonicEarning();
        // The gender "F" is expected to reach IronSource as "female". The placement is built from
        // the currency and the requested name, for example "CAD" and "home" give "cad_home".
        earning.init(cookie, listener, "F", "user-7", "CAD", "secret", "key", null);

        // With no video available, the request logs its event and reports NO_VIDEO to the
        // listener.
        earning.requestVideo(cookie, "home");
        IronSource.setVideoAvailable(true);
        earning.requestVideo(cookie, "home");
        // The placement is read while the video is showing, before finishShownVideo ends it.
        String placement = IronSource.getShownPlacement();
        IronSource.finishShownVideo(true, "credits", 2);

        assertEquals("female", IronSource.getGender());
        assertEquals("cad_home", placement);
        assertEquals(List.of("event requestVideo {note=SupersonicEarning}", "onShowVideoError NO_VIDEO",
                "event requestVideo {note=SupersonicEarning}", "onShowVideo", "onWatchVideoSuccess"), heard);
    }
}
