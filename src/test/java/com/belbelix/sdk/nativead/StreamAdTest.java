/*
 * Tests the stream adapters that mix native ads into an app's list: StreamAdBaseAdapter wraps an
 * ArrayAdapter for a ListView and StreamAdRecyclerAdapter wraps a RecyclerView adapter. Each test
 * queues ads on a MediationServer, builds an adapter, calls loadAd and runs the main looper
 * through waitFor until ads land at the served positions, then checks counts, item types, titles,
 * original row positions and, for RecyclerView, the change notifications. Settings served in setUp
 * fix the positions, which AD_POSITIONS lists.
 */
package com.belbelix.sdk.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mediation.VisibilityTracker;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.recyclerview.StreamAdRecyclerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import standin.belbelix.MediationServer;

/**
 * In-feed ads: the handshake serves IN_FEED start positions [2, 6] with period 5 (ads at 2, 6, 11,
 * 16...) and an AD_POOL_IN_FEED of at most 3 ads living 60 s. Each test uses its own ad unit, as
 * the stream sources and storages are kept per ad unit for the whole process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StreamAdTest {

    /**
     * With 30 rows, the next position after 36 would be 41, past the end of a 38-item stream, so
     * eight ads fit: 30 + 8 = 38.
     */
    private static final List<Integer> AD_POSITIONS = Arrays.asList(2, 6, 11, 16, 21, 26, 31, 36);

    private MediationServer server;
    private MockWebServer cdn;
    private Activity activity;
    private CallbackService callbackService;

    /** The rows an app shows in its RecyclerView. */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Thirty plain text rows, all of view type 0, bound by position.
         */
        final List<String> rows = rows(30);

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        callbackService = Robolectric.buildService(CallbackService.class).create().get();
        server = new MediationServer().start();
        // The settings every test's handshake returns: in-feed positions and the pool's size and
        // ad lifetime.
        server.setSettings(new JSONObject()
                .put("IN_FEED", new JSONObject().put("startPositions", new JSONArray().put(2).put(6)).put("period", 5))
                .put("AD_POOL_IN_FEED", new JSONObject().put("ttl", 60)
                        .put("capacity", new JSONObject().put("min", 1).put("max", 3))));
        // Reuses the native-ad tests' PNG, so every image URL decodes to a real bitmap.
        final byte[] image = NativeAdTest.png();
        cdn = new MockWebServer();
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(image));
            }
        });
        cdn.start();
    }

    @After
    public void tearDown() throws Exception {
        callbackService.onDestroy();
        server.stop();
        cdn.shutdown();
    }

    private static List<String> rows(int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add("Row " + i);
        }
        return rows;
    }

    private void addAds(String adUnit, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each ad gets a title "Ad i" that tests read back, and its own click URL.
            server.addAd(adUnit, new JSONObject().put("title", "Ad " + i).put("text", "Two weeks by the sea")
                    .put("callToActionTitle", "Book now").put("image", cdn.url("/boat.png").toString())
                    .put("icon", cdn.url("/icon.png").toString()), "https://shop.example/" + i, false);
        }
    }

    /** Runs the main looper (its clock too, for the visibility checks) while background loads go on. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 20 ms looper time and 10 ms real sleep, about 20 s of looper
        // time, before the final assert fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Wraps the rows in a ListView adapter that renders ads with the list template for the given
     * unit.
     */
    private StreamAdBaseAdapter listAdapter(String adUnit, ArrayAdapter<String> rows) {
        return new StreamAdBaseAdapter.Builder().setAdapter(rows).setAdUnitId(adUnit)
                .setViewBuilder(ListNativeAdView.BUILDER).build(activity);
    }

    private static String title(View view) {
        return ((NativeAdView) view).getTitleView().getText().toString();
    }

    @Test
    @Config(qualifiers = "h4000dp")
    public void aListAdapterPlacesAdsAtTheServedPositionsAndKeepsItsRowsInOrder() throws Exception {
        addAds("stream-list", 3);
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(30));
        final StreamAdBaseAdapter adapter = listAdapter("stream-list", rows);
        ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        adapter.loadAd();
        // 38 items means all eight positions hold ads next to the 30 rows.
        waitFor(() -> adapter.getCount() == 38);

        int row = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            assertEquals(AD_POSITIONS.contains(i), adapter.isPlacedPosition(i));
            if (adapter.isPlacedPosition(i)) {
                assertTrue(adapter.getItem(i) instanceof NativeAd);
                assertTrue(title(adapter.getView(i, null, list)).startsWith("Ad "));
                // placed view types stay clear of the wrapped adapter's type 0 and within the count
                assertTrue(adapter.getItemViewType(i) > 0 && adapter.getItemViewType(i) < adapter.getViewTypeCount());
            } else {
                // Each row keeps its order and maps back to its index in the wrapped adapter.
                assertEquals(row, adapter.getOriginalPosition(i));
                assertEquals("Row " + row++, adapter.getItem(i));
                assertEquals(0, adapter.getItemViewType(i));
            }
        }
        assertEquals(30, row);
        // Only three mediation requests fill eight positions.
        assertEquals(3, server.requests("/v4/mediation").size());

        adapter.destroy();
        // Destroying the adapter removes the ads, leaving the 30 wrapped rows.
        assertEquals(30, adapter.getCount());
    }

    @Test
    public void adsPlacedInOnePassAfterTheListShrankStayPlacedPastItsOldEnd() throws Exception {
        addAds("stream-shrunk", 3);
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(12));
        // Building the placement by hand lets the test set the visible range itself instead of
        // waiting for a layout.
        StreamAdPlacement placement =
                new StreamAdPlacement(StreamAdSource.getInstance(activity, "stream-shrunk"), null, false);
        // No ListView shows this adapter, so ads are only placed when the test calls
        // setVisibleRange.
        StreamAdBaseAdapter adapter = new StreamAdBaseAdapter(activity, rows, "stream-shrunk", ListNativeAdView.BUILDER,
                null, VisibilityTracker.build(activity), placement, null);
        adapter.loadAd();
        // nothing is on screen yet, so the three ads wait in the pool
        waitFor(() -> StreamAdSource.getInstance(activity, "stream-shrunk").entries.size() == 3);

        // two rows go, and the list then still reports the 12 rows it showed: one pass places all three ads
        rows.remove("Row 11");
        rows.remove("Row 10");
        shadowOf(Looper.getMainLooper()).idle();
        placement.setVisibleRange(0, 12);
        shadowOf(Looper.getMainLooper()).idle();
        // 10 rows plus ads at 2, 6 and 11 make 13 items.
        assertEquals(13, adapter.getCount());
        for (int position : new int[]{2, 6, 11}) {
            assertTrue(adapter.isPlacedPosition(position));
        }
    }

    /**
     * Notifications seen by the latest recycler adapter; recyclerAdapter replaces the list each
     * time it is called.
     */
    private List<String> changes;

    private StreamAdRecyclerAdapter recyclerAdapter(String adUnit, Rows rows) {
        final StreamAdRecyclerAdapter adapter = new StreamAdRecyclerAdapter.Builder().setAdapter(rows)
                .setAdUnitId(adUnit).setViewBuilder(ListNativeAdView.BUILDER).build(activity);
        changes = new ArrayList<>();
        // Only insertions and moves are recorded, in the order the adapter sends them.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                changes.add("inserted " + positionStart + "+" + itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                changes.add("moved " + fromPosition + ">" + toPosition);
            }
        });
        return adapter;
    }

    private RecyclerView show(StreamAdRecyclerAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        list.setAdapter(adapter);
        return list;
    }

    private static String shown(RecyclerView list, int position) throws InterruptedException {
        // Waits until RecyclerView has laid out a holder at this position, then returns its ad
        // title or row text.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View view = list.findViewHolderForAdapterPosition(position).itemView;
        return view instanceof NativeAdView ? title(view) : ((TextView) view).getText().toString();
    }

    @Test
    @Config(qualifiers = "h4000dp")
    public void aRecyclerAdapterNotifiesEachAdItPlacesAtTheServedPositions() throws Exception {
        addAds("stream-recycler", 3);
        final StreamAdRecyclerAdapter adapter = recyclerAdapter("stream-recycler", new Rows());
        RecyclerView list = show(adapter);
        adapter.loadAd();
        // Eight ads plus 30 rows, as in the list test.
        waitFor(() -> adapter.getItemCount() == 38);

        List<String> expected = new ArrayList<>();
        for (int position : AD_POSITIONS) {
            // Each ad is notified on its own as one inserted item, in position order.
            expected.add("inserted " + position + "+1");
        }
        assertEquals(expected, changes);
        int row = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (AD_POSITIONS.contains(i)) {
                // Ads use a view type other than the wrapped rows' type 0.
                assertNotEquals(0, adapter.getItemViewType(i));
                assertTrue(shown(list, i).startsWith("Ad "));
            } else {
                assertEquals(0, adapter.getItemViewType(i));
                assertEquals("Row " + row++, shown(list, i));
            }
        }
    }

    @Test
    @Config(qualifiers = "h4000dp")
    public void aWrappedItemInsertedOrMovedIsNotifiedAtItsStreamPosition() throws Exception {
        addAds("stream-moves", 3);
        Rows rows = new Rows();
        final StreamAdRecyclerAdapter adapter = recyclerAdapter("stream-moves", rows);
        RecyclerView list = show(adapter);
        adapter.loadAd();
        waitFor(() -> adapter.getItemCount() == 38);
        // Drops the notifications from placing the ads, so only those caused by the row changes
        // remain.
        changes.clear();

        // row 5 sits after the ads at 2 and 6, at stream position 7
        rows.rows.add(5, "New");
        // The wrapped adapter notifies by its own index; the stream adapter must pass it on at the
        // stream position.
        rows.notifyItemInserted(5);
        assertEquals("New", shown(list, 7));
        // row 3 (stream 4) moves to row 12, after the ads at 2, 6 and 11: stream 15
        rows.rows.add(12, rows.rows.remove(3));
        rows.notifyItemMoved(3, 12);
        // Exactly one insertion and one move are passed on, with no extra ad notifications.
        assertEquals(Arrays.asList("inserted 7+1", "moved 4>15"), changes);
        assertEquals("Row 3", shown(list, 15));
    }

    @Test
    public void anAdPastItsLifetimeIsReplacedByAFreshOneFromTheServer() throws Exception {
        // Six ads: three fill the first pool, and three more are waiting for the pool's refill
        // after they expire.
        addAds("stream-lifetime", 6);
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(30));
        final StreamAdBaseAdapter adapter = listAdapter("stream-lifetime", rows);
        final ListView list = new ListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        adapter.loadAd();
        // the top of the list shows the ads at 2 and 6, from the pool of the first three
        waitFor(() -> adapter.isPlacedPosition(6) && server.requests("/v4/mediation").size() == 3);
        // Without a tall screen only the top of the list is shown, so position 11 is not filled
        // yet.
        assertFalse(adapter.isPlacedPosition(11));

        // the pool's ads outlive their 60 s; scrolling down asks for ads at 16 and 21
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Scrolling down brings positions 16 and 21 on screen, so they ask for ads.
        list.setSelection(16);
        waitFor(() -> adapter.isPlacedPosition(16) && adapter.isPlacedPosition(21));
        for (int position : new int[]{16, 21}) {
            String title = title(adapter.getView(position, null, list));
            // Both titles come from the second three ads, so none of the expired ads was placed.
            assertTrue(title, Arrays.asList("Ad 3", "Ad 4", "Ad 5").contains(title));
        }
        assertTrue(server.requests("/v4/mediation").size() > 3);
    }

    @Test
    public void aFailedSettingsLoadIsReportedToTheStreamCallback() throws Exception {
        // A one-element array lets the anonymous callback count failures it cannot assign to a
        // local.
        final int[] failed = new int[1];
        StreamNativeAdCallback callback = new StreamNativeAdCallback() {
            @Override
            public void onStreamAdLoadFailed() {
                failed[0]++;
            }

            @Override
            public void onAdLoaded(NativeAd nativeAd) {
            }

            @Override
            public void onAdFailed(NativeAd nativeAd, ResponseStatus status) {
            }

            @Override
            public void onAdOpened(NativeAd nativeAd) {
            }

            @Override
            public void onAdClosed(NativeAd nativeAd) {
            }

            @Override
            public void onAdClicked(NativeAd nativeAd) {
            }

            @Override
            public void onAdCompleted(NativeAd nativeAd) {
            }
        };
        // The server is stopped before any load, so fetching the stream settings fails.
        server.stop();
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows(30));
        new StreamAdBaseAdapter.Builder().setAdapter(rows).setAdUnitId("stream-unreachable")
                .setViewBuilder(ListNativeAdView.BUILDER).setStreamNativeAdCallback(callback).build(activity).loadAd();
        new StreamAdRecyclerAdapter.Builder().setAdapter(new Rows()).setAdUnitId("stream-unreachable")
                .setViewBuilder(ListNativeAdView.BUILDER).setStreamNativeAdCallback(callback).build(activity).loadAd();
        // Both adapters report their failure through the same callback, giving two.
        waitFor(() -> failed[0] == 2);
    }
}
