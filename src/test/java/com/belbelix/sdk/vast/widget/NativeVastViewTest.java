/*
 * Shows a NativeVastView for a VAST 3.0 model with one media file on an Activity under Robolectric
 * and checks the order of its listener events. show() builds the model, attaches the view and its
 * listener, marks the window visible and returns the inner PlayerTextureView. play() then feeds in
 * the surface and video size and advances the main looper past the 1 s clip. Streaming media can
 * play at once, while progressive media waits until VastMediaLoadingEventSubscriber reports the
 * cached file.
 */
package com.belbelix.sdk.vast.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.vast.R;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-mdpi")
public class NativeVastViewTest {

    /**
     * The only MediaFile URL, and also the key that the progressive test passes to sendLoaded.
     */
    private static final String MEDIA_URL = "http://m/video.mp4";

    /**
     * Listener callbacks in the order they arrive; JUnit makes a new instance for each test, so
     * each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // every source (the URL or the cached file) plays for 1 s and prepares at once
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A NativeVastView on screen for a model whose media is delivered as given. */
    private PlayerTextureView show(String delivery) throws Exception {
        // Only the delivery attribute changes between tests; 640x360 matches the screen size set
        // in the Config qualifiers.
        String xml = "<VAST version=\"3.0\"><Ad id=\"a\"><InLine><AdSystem>s</AdSystem><AdTitle>t</AdTitle>"
                + "<Creatives><Creative><Linear><MediaFiles><MediaFile delivery=\"" + delivery + "\""
                + " type=\"video/mp4\" width=\"640\" height=\"360\">" + MEDIA_URL + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
        VastModel model = VastModel.Processor.prepare(Vast.process(xml), new MediaPicker(activity), null, null);
        NativeVastView view = new NativeVastView(activity);
        view.setVast(model);
        view.setListener(new NativeVastView.Listener() {
            @Override
            public void onClick() {
                events.add("click");
            }

            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onCompleted() {
                events.add("completed");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });
        activity.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // the window manager tells the window it is shown (Robolectric's leaves it hidden), so the
        // view's full visibility check can pass
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        // The player is found by its id inside the view, so if avo_vast_surface is missing this
        // returns null and play() fails on its first call.
        return view.findViewById(R.id.avo_vast_surface);
    }

    /** The surface and the video size arrive as the platform would report them; then it plays out. */
    private void play(PlayerTextureView player) {
        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        player.onVideoSizeChanged(640, 360);
        // 300 ms is long enough for "started" to be reported but shorter than the 1000 ms clip, so
        // only "started" may be in the list at this point.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("started"), events);
        // One more second runs the clip out, which must add "completed" and nothing else, with no
        // click or error event.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("started", "completed"), events);
    }

    @Test
    public void streamsTheModelAndReportsStartAndCompletion() throws Exception {
        play(show("streaming"));
    }

    /**
     * Same flow at ldpi, where one dp is 0.75 px, so the 640x360 dp screen is 480x270 px and the
     * view is laid out at different pixel sizes than at mdpi.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-ldpi")
    public void playsOnALowDensityScreen() throws Exception {
        play(show("streaming"));
    }

    @Test
    public void theEndCardIsHiddenWhileTheVideoPlays() throws Exception {
        PlayerTextureView player = show("streaming");
        ViewGroup view = (ViewGroup) player.getParent();
        View endCard = null;
        // Takes the child of the player's parent that is an EndCardView; with several, the last
        // one wins, and with none the visibility checks throw NullPointerException.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EndCardView) {
                endCard = view.getChildAt(i);
            }
        }

        player.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        player.onVideoSizeChanged(640, 360);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(Collections.singletonList("started"), events);
        assertEquals(View.GONE, endCard.getVisibility());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("started", "completed"), events);
        assertEquals(View.VISIBLE, endCard.getVisibility());
    }

    @Test
    public void mediaStillLoadingStartsWhenTheCacheReportsIt() throws Exception {
        PlayerTextureView player = show("progressive");
        assertNull(player.mediaPlayer);
        final List<Thread> creators = new ArrayList<>();
        // Registered after show(), so it records only the players created in response to the load
        // event, and the thread each one is built on.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                creators.add(Thread.currentThread());
            }
        });

        VastMediaLoadingEventSubscriber.sendLoaded(activity, MEDIA_URL, "/cache/video.mp4");
        // Polls up to 500 times at 10 ms each, about 5 s, and idles the main looper each round so
        // a player creation posted there can run.
        for (int i = 0; i < 500 && player.mediaPlayer == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // the EventManager reports on its own thread: the player is made on the main thread
        assertEquals(Collections.singletonList(Looper.getMainLooper().getThread()), creators);
        play(player);
    }
}
