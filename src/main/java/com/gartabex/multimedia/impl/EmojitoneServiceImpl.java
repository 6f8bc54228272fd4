/*
 * Fetches the emojitone packs on the executor with a conditional GET, stores the raw JSON body
 * with its ETag and a fetch time, and then tells the handler what storage holds at that point.
 * getEmojitones parses the stored JSON again on each call, so the handler and later callers read
 * the same stored copy, whether it came from this fetch or an earlier one.
 */
package com.gartabex.multimedia.impl;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.multimedia.EmojitoneService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.EmojitonesBody;
import com.gartabex.network.responses.JsonResponse;
import com.gartabex.network.responses.Response;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.util.Logger;
import com.gartabex.util.TimeTrackingUtil;

import java.util.concurrent.ExecutorService;

/**
 * The emojitone packs: fetched from the server with the ETag of the last answer (a 304 keeps what
 * is stored), kept in storage as the server's JSON with its ETag and time.
 */
public class EmojitoneServiceImpl implements EmojitoneService {

    private static final String TAG = "EmojitoneServiceImpl";
    /**
     * The HTTP status the server returns for If-None-Match when the ETag still matches. It counts
     * as a fresh fetch for the timestamp, but the stored body is left as it is.
     */
    private static final int NOT_MODIFIED = 304;

    private final ExecutorService executor;
    private final StorageWrapper storage;
    private final NetworkService networkService;
    private final UrlHelper urlHelper;
    private final Gson gson = new Gson();

    public EmojitoneServiceImpl(ExecutorService executor, StorageWrapper storage, NetworkService networkService,
                                UrlHelper urlHelper) {
        this.executor = executor;
        this.storage = storage;
        this.networkService = networkService;
        this.urlHelper = urlHelper;
    }

    @Override
    public void fetchEmojitones(final BaseResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                GartabexRequest request = new GartabexRequest(urlHelper.getFetchEmojitonesUrl(), UrlHelper.HTTP_GET, null);
                String tag = storage.getEmojitonesTag();
                // The tag is sent only when a body is also stored. A tag without a body could
                // bring a 304 and leave nothing to parse.
                if (tag != null && !tag.isEmpty() && storage.getRawEmojitones() != null) {
                    request.addHeader("If-None-Match", tag);
                }
                Response response = networkService.send(request, new JsonResponse(EmojitonesBody.class));
                // The body and ETag are saved before the handler is told, so the getEmojitones
                // call below already returns the new packs.
                if (urlHelper.isSuccessful(response) && response.getRawResponseBody() != null) {
                    storage.saveRawEmojitones(response.getRawResponseBody());
                    storage.saveEmojitonesTag(response.getHeaderETag());
                }
                if (urlHelper.isSuccessful(response) || response.getResponseCode() == NOT_MODIFIED) {
                    storage.saveEmojitonesTimestamp(TimeTrackingUtil.getCurrentTime());
                }
                if (handler != null) {
                    // The message's what is the status code. Its obj is parsed from storage, so a
                    // 304 or a failed fetch still carries the packs stored earlier, or null when
                    // none are stored.
                    handler.obtainMessage(response.getResponseCode(), getEmojitones()).sendToTarget();
                }
            }
        });
    }

    @Override
    public EmojitonesBody getEmojitones() {
        String raw = storage.getRawEmojitones();
        // With nothing stored, this returns null without calling Gson. Stored text that Gson
        // cannot read as an EmojitonesBody is logged and also gives null.
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(raw, EmojitonesBody.class);
        } catch (JsonSyntaxException e) {
            Logger.error(TAG, "stored emojitones unreadable");
            return null;
        }
    }
}
