/*
 * Drives impression tracking on Robolectric's paused main looper: views are laid out in an
 * activity, registered with a tracker, and the looper clock is advanced to show that an impression
 * is recorded only once a view has stayed visible long enough. One test goes through
 * ViewImpressionTrackerManager with a hidden and a shown view; the other uses ImpressionTracker
 * with a view that starts hidden and is shown later.
 */
package com.belbelix.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewImpressionTrackerTest {

    @Test
    public void recordsAnImpressionOnlyForAViewThatStaysVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View shown = new View(activity);
        View hidden = new View(activity);
        hidden.setVisibility(View.GONE);
        root.addView(shown, new FrameLayout.LayoutParams(200, 100));
        root.addView(hidden, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        // Running the queued main-looper work lays the views out before tracking starts, so the
        // visibility checks see real sizes.
        shadowOf(Looper.getMainLooper()).idle();

        final List<View> impressions = new ArrayList<>();
        ViewImpressionTracker.Listener listener = new ViewImpressionTracker.Listener() {
            @Override
            public void recordImpression(@NonNull View view) {
                impressions.add(view);
            }
        };
        ViewImpressionTrackerManager manager = new ViewImpressionTrackerManager();
        ImpressionOptions options = new ImpressionOptions.Builder().build();
        // add returns true for each view it accepts; the hidden view is accepted too and must
        // simply never be reported.
        assertTrue(manager.add(shown, listener, options, new StandaloneVisibilityChecker()));
        assertTrue(manager.add(hidden, listener, options, new StandaloneVisibilityChecker()));

        // 400 ms is shorter than the visible time an impression needs, so nothing may be recorded
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(impressions.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 more seconds only the shown view is reported, because the GONE view never
        // becomes visible.
        assertEquals(1, impressions.size());
        assertSame(shown, impressions.get(0));
        manager.clear();
    }

    @Test
    public void anImpressionIsTimedFromWhenTheViewBecomesVisible() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        view.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root, new ViewGroup.LayoutParams(400, 400));
        shadowOf(Looper.getMainLooper()).idle();

        final List<View> impressions = new ArrayList<>();
        ImpressionTracker tracker = new ImpressionTracker(activity);
        tracker.addView(view, new ImpressionTracker.ImpressionInterface() {
            @Override
            public boolean isImpressionRecorded() {
                // Answering from the list means the tracker sees the impression as recorded as
                // soon as one arrives, so it can stop after one.
                return !impressions.isEmpty();
            }

            @Override
            public void recordImpression(View view) {
                impressions.add(view);
            }
        }, new StandaloneVisibilityChecker(), new ImpressionOptions.Builder().build());
        // Two seconds pass while the view is GONE, and this time must not count towards its
        // impression.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // the 500 ms count from when the view is shown, not from when it was added
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Had the hidden time counted, the impression would already be recorded after these 400
        // ms.
        assertTrue(impressions.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, impressions.size());
        assertSame(view, impressions.get(0));
        // destroy stops the tracker once the test is done with it.
        tracker.destroy();
    }
}
