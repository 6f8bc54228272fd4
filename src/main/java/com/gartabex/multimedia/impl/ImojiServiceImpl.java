/*
 * Each call, whether a read, one add or a removal, becomes one task on the executor. The task
 * makes its change in the database and then reads the whole favourites map back. That map is
 * handed to the listener through the UI handler's runOnUiThread, so the listener sees the state
 * left by its own change.
 */
package com.gartabex.multimedia.impl;

import com.gartabex.database.DatabaseWrapper;
import com.gartabex.multimedia.ImojiService;
import com.gartabex.npi.UIHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The favourite imojis, kept in the database off the UI thread; each change is answered with the
 * favourites as they then stand, on the UI thread.
 */
public class ImojiServiceImpl implements ImojiService {

    private final ExecutorService executor;
    private final DatabaseWrapper databaseWrapper;
    private final UIHandler uiHandler;

    public ImojiServiceImpl(ExecutorService executor, DatabaseWrapper databaseWrapper, UIHandler uiHandler) {
        this.executor = executor;
        this.databaseWrapper = databaseWrapper;
        this.uiHandler = uiHandler;
    }

    @Override
    public void getFavoriteImojis(FavoriteImojisListener listener) {
        // Both arguments are null, so nothing is saved or deleted and the task only reads the
        // favourites.
        run(null, null, listener);
    }

    @Override
    public void addFavoriteImoji(String imoji, String imojiJson, FavoriteImojisListener listener) {
        // Packed as a two-element array, name at 0 and JSON at 1, which run reads back in that
        // order.
        run(new String[]{imoji, imojiJson}, null, listener);
    }

    @Override
    public void removeFavoriteImojis(List<String> imojis, FavoriteImojisListener listener) {
        // An empty list behaves like getFavoriteImojis: the delete step is skipped, but the read
        // and the answer still happen.
        run(null, imojis, listener);
    }

    /** Saves the one, or deletes the others, then reads the favourites for the listener. */
    private void run(final String[] saved, final List<String> deleted, final FavoriteImojisListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (saved != null) {
                    databaseWrapper.saveFavoriteImoji(saved[0], saved[1]);
                }
                if (deleted != null && !deleted.isEmpty()) {
                    databaseWrapper.deleteFavoriteImojis(deleted);
                }
                // Read after the save or delete in the same task, so the answer includes the
                // change just made.
                Map<String, String> favorites = databaseWrapper.getFavoriteImojis();
                // A null from the database becomes an empty map, so the listener is never handed
                // null.
                final Map<String, String> answer = favorites == null ? Collections.<String, String>emptyMap() : favorites;
                // Without a listener the change is still made; only the answer is dropped.
                if (listener != null) {
                    uiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFavoriteImojis(answer);
                        }
                    });
                }
            }
        });
    }
}
