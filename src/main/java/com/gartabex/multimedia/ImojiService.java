package com.gartabex.multimedia;

import java.util.List;
import java.util.Map;

/**
 * The user's favourite imojis (implemented by ImojiServiceImpl).
 */
public interface ImojiService {

    /**
     * Told on the UI thread.
     */
    interface FavoriteImojisListener {
        void onFavoriteImojis(Map<String, String> favorites);
    }

    /**
     * The favourites, each imoji with its JSON.
     */
    void getFavoriteImojis(FavoriteImojisListener listener);

    void addFavoriteImoji(String imoji, String imojiJson, FavoriteImojisListener listener);

    void removeFavoriteImojis(List<String> imojis, FavoriteImojisListener listener);
}
