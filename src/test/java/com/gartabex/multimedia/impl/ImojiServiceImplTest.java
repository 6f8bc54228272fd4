/*
 * Checks ImojiServiceImpl's favorites against a real DatabaseImpl. Three adds, two of them under
 * the same key, leave two favorites, with the later JSON for "wink". A second service on the same
 * database then removes "wink", leaving one. Each phase uses its own single-thread executor, which
 * is shut down and awaited so queued tasks, including the listener callback through the inline UI
 * handler, have run before the asserts.
 */
package com.gartabex.multimedia.impl;

import static org.junit.Assert.assertEquals;

import com.gartabex.android.database.DatabaseImpl;
import com.gartabex.multimedia.ImojiService;
import com.gartabex.npi.UIHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ImojiServiceImplTest {

    /**
     * Last map given to the listener. Only the third add and the removal pass the listener; the
     * first two adds pass null.
     */
    private Map<String, String> favorites;

    @Test
    public void favoritesAreKeptInTheDatabase() throws InterruptedException {
        DatabaseImpl db = new DatabaseImpl(RuntimeEnvironment.getApplication());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        UIHandler uiHandler = new UIHandler() {
            @Override
            public void runOnUiThread(Runnable runnable) {
                runnable.run();
            }
        };
        ImojiService.FavoriteImojisListener listener = new ImojiService.FavoriteImojisListener() {
            @Override
            public void onFavoriteImojis(Map<String, String> answer) {
                favorites = answer;
            }
        };
        ImojiServiceImpl service = new ImojiServiceImpl(executor, db, uiHandler);
        service.addFavoriteImoji("wink", "{\"id\":\"wink\"}", null);
        service.addFavoriteImoji("grin", "{\"id\":\"grin\"}", null);
        // Same key as the first add, so the stored JSON is replaced and the count stays 2.
        service.addFavoriteImoji("wink", "{\"id\":\"wink\",\"v\":2}", listener);
        // shutdown lets the queued tasks finish and awaitTermination blocks up to 5 seconds for
        // them. A shut-down executor takes no new tasks, so the next phase needs a new one.
        executor.shutdown();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(2, favorites.size());
        assertEquals("{\"id\":\"wink\",\"v\":2}", favorites.get("wink"));

        ExecutorService second = Executors.newSingleThreadExecutor();
        // The new service shares only the DatabaseImpl with the first, so the removal below works
        // on what the database holds.
        service = new ImojiServiceImpl(second, db, uiHandler);
        service.removeFavoriteImojis(Arrays.asList("wink"), listener);
        second.shutdown();
        second.awaitTermination(5, TimeUnit.SECONDS);
        assertEquals(1, favorites.size());
        assertEquals("{\"id\":\"grin\"}", favorites.get("grin"));
        // Reading the database directly confirms the removal reached it and not only the
        // listener's map.
        assertEquals(1, db.getFavoriteImojis().size());
    }
}
