/*
 * Drives MuteButton by clicks under Robolectric. Each click must flip the mute state, change the
 * shown drawable and call the matching listener method, so two clicks bring back the starting look
 * after one onMuted and then one onUnmuted call.
 */
package com.belbelix.sdk.vast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.drawable.GradientDrawable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MuteButtonTest {

    /**
     * Reads the fill colour of the drawable's current state, so the colour tells which mute state
     * is on show; the cast assumes every state is a GradientDrawable.
     */
    private static int shownColor(MuteButton button) {
        return ((GradientDrawable) button.getDrawable().getCurrent()).getColor().getDefaultColor();
    }

    @Test
    public void clickTogglesMuteStateAndItsDrawable() {
        MuteButton button = new MuteButton(RuntimeEnvironment.getApplication());
        final List<String> calls = new ArrayList<>();
        button.setListener(new MuteButton.MuteListener() {
            @Override
            public void onMuted() {
                calls.add("muted");
            }

            @Override
            public void onUnmuted() {
                calls.add("unmuted");
            }
        });
        int unmuted = shownColor(button);

        button.performClick();
        int muted = shownColor(button);
        assertNotEquals(unmuted, muted);

        button.performClick();
        assertEquals(unmuted, shownColor(button));
        assertEquals("[muted, unmuted]", calls.toString());
    }
}
