package com.gartabex.multimedia;

import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.network.responses.EmojitonesBody;

/**
 * Emojitones and their audio (implemented by EmojitoneServiceImpl).
 */
public interface EmojitoneService {

    /**
     * The emojitone packs from the server, unless unchanged since the last fetch; what is the HTTP
     * status, obj the EmojitonesBody kept.
     */
    void fetchEmojitones(BaseResponseHandler handler);

    /**
     * The packs as last fetched, or null.
     */
    EmojitonesBody getEmojitones();
}
