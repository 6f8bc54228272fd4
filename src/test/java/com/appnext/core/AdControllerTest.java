/*
 * Checks AdController's fan-out: one outcome reaches every listener still registered, and later
 * outcomes reach none of them.
 */
package com.appnext.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    /** Keeps what it hears. */
    static class Heard implements AdLoader.LoadListener {
        /**
         * Records each callback in the order it arrives, ad lists and error strings alike.
         */
        final List<Object> events = new ArrayList<>();

        @Override
        public void onLoaded(ArrayList<?> ads) {
            events.add(ads);
        }

        @Override
        public void error(String error) {
            events.add(error);
        }
    }

    @Test
    public void fansOneOutcomeToEachListenerThenForgetsThem() {
        AdController controller = new AdController();
        Heard first = new Heard();
        Heard second = new Heard();
        Heard removed = new Heard();
        controller.addListener(first);
        controller.addListener(second);
        controller.addListener(removed);
        // Removed before any delivery, so it must hear nothing.
        controller.removeListener(removed);
        ArrayList<String> ads = new ArrayList<>(Arrays.asList("a", "b"));

        controller.deliverSuccess(ads);
        // Sent after the success; the listeners are forgotten by then, so none of them should
        // record it.
        controller.deliverError("No ads");
        // Runs whatever the controller posted to the main looper before the events are checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Each remaining listener saw only the ad list and not the later error.
        assertEquals(Arrays.<Object>asList(ads), first.events);
        assertEquals(Arrays.<Object>asList(ads), second.events);
        assertEquals(0, removed.events.size());
    }
}
