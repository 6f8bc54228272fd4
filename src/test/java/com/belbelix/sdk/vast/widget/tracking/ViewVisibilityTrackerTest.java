/*
 * Checks ViewVisibilityTracker in a real scroll layout under Robolectric. A 100 px view sits above
 * a 5000 px spacer inside a ScrollView 400 px tall, and the tracker is built with 50. The reports
 * must be: visible at first, hidden after scrolling to 1000, and visible again after scrolling
 * back to 0.
 */
package com.belbelix.sdk.vast.widget.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityTrackerTest {

    /**
     * Robolectric runs no frame for a scroll's invalidate; a layout request runs the traversal that
     * dispatches OnPreDraw, as a device's next frame would.
     */
    private static void scrollAndDraw(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        scroll.requestLayout();
        // Idles 300 ms of main-looper time so that work posted by the draw pass, including delayed
        // work, runs before the next step.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    @Test
    public void viewScrolledOutIsHiddenAndVisibleWhenItReturns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        View tracked = new View(activity);
        column.addView(tracked, new LinearLayout.LayoutParams(100, 100));
        column.addView(new View(activity), new LinearLayout.LayoutParams(100, 5000));
        scroll.addView(column);
        activity.setContentView(scroll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        ShadowLooper.idleMainLooper();

        final List<Boolean> reports = new ArrayList<>();
        ViewVisibilityTracker tracker = new ViewVisibilityTracker(tracked, 50);
        tracker.setListener(new ViewVisibilityTracker.VisibilityListener() {
            @Override
            public void onVisibilityChanged(View view, boolean isVisible) {
                reports.add(isVisible);
            }
        });
        // Lets the tracker's first check run while the view is on screen, which gives the first
        // true.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

        // At scroll 1000 the view's 0–100 px band lies far above the 400 px viewport, so a false
        // is expected; scrolling back to 0 brings it into view again.
        scrollAndDraw(scroll, 1000);
        scrollAndDraw(scroll, 0);
        tracker.stop();

        assertEquals("[true, false, true]", reports.toString());
    }
}
