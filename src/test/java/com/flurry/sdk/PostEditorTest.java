/*
 * Opens PostEditor dialogs for text and image posts on an activity and checks what cancelling and
 * posting do. It checks the events logged to EventLogger.session for the post id, the fields
 * copied onto the post data, the progress dialog and location timer, and whether the completion
 * callback runs. Widgets are found by searching the editor's container for their text.
 */
package com.flurry.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PostEditorTest {
    private Activity activity;
    private final List<String> completed = new ArrayList<>();
    /**
     * Each completion appends "complete", so tests can assert that it ran once or not at all.
     */
    private final Callback callback = () -> completed.add("complete");

    @Before
    public void openHost() {
        new FlurryAgent.Builder().build(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idles the main looper so pending reports are recorded, then keeps only events whose postId
     * argument equals the id as a string, for example "7" for post 7.
     */
    private static List<String> events(int postId) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (ReportRequest report : EventLogger.session.getReports()) {
            if (String.valueOf(postId).equals(report.args.get("postId"))) {
                names.add(report.config.eventName);
            }
        }
        return names;
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text equals the
     * given string, or null if none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void textPostOpensAndCancellingLogsAndCompletes() {
        PostEditor editor = new PostEditor(new TextPostData(7, "My day", "Shared link"), Arrays.asList("Paris", "Rome"));
        editor.show(activity, callback);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(editor.container, "My day"));
        assertNotNull(withText(editor.container, "Paris"));

        // Cancelling logs exactly one kPostCancelled for post 7 and runs the callback.
        dialog.cancel();
        assertEquals(Arrays.asList("kPostCancelled"), events(7));
        assertEquals(Arrays.asList("complete"), completed);
    }

    @Test
    public void postingAnImagePostRunsTheLocationTimerAndTheSubmitTask() throws Exception {
        ImagePostData post = new ImagePostData(8, null, "");
        PostEditor editor = new PostEditor(post, Arrays.asList("Oslo"));
        editor.show(activity, callback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Posting copies the text typed here onto the post, not the empty text given to the
        // constructor.
        editor.imageTextInput.setText("Sunset");

        ((Button) withText(editor.container, LocalizedStrings.getPostText())).performClick();

        // The click dismisses the editor and copies the typed text and the single listed location
        // onto the post. It also starts the post's location timer and shows a progress dialog.
        assertFalse(dialog.isShowing());
        assertEquals("Sunset", post.text);
        assertEquals("Oslo", post.locationName);
        assertNotNull(post.locationTimer);
        ProgressDialog progress = post.progressDialog;
        assertTrue(progress.isShowing());

        // A latch task is queued on TaskRunner after the click and awaited for up to five seconds
        // before the submit results are checked.
        CountDownLatch submitted = new CountDownLatch(1);
        TaskRunner.getInstance().execute(submitted::countDown);
        assertTrue(submitted.await(5, TimeUnit.SECONDS));
        // After submission, post 8 has logged kPostSubmitted, the progress dialog is closed and
        // the timer cleared, and the completion callback has not run.
        assertEquals(Arrays.asList("kPostSubmitted"), events(8));
        assertFalse(progress.isShowing());
        assertNull(post.locationTimer);
        assertTrue(completed.isEmpty());
    }
}
