/*
 * Fetches the user's sticker entitlements for a locale on the executor. On a usable answer it
 * first clears the disk cache of every pack no longer listed, then saves the new list and its
 * fetch time. getStickers reads only storage, so it returns whatever storage holds, which is the
 * last successfully fetched list once one has been saved. The handler gets the HTTP status as
 * what, and the entitlements or null when the answer was not usable.
 */
package com.gartabex.billing.impl;

import com.gartabex.billing.StickerStoreService;
import com.gartabex.billing.StoreService;
import com.gartabex.handler.BaseResponseHandler;
import com.gartabex.multimedia.MultiMediaDiskCacheService;
import com.gartabex.network.NetworkService;
import com.gartabex.network.UrlHelper;
import com.gartabex.network.requests.GartabexRequest;
import com.gartabex.network.responses.StickerEntitlement;
import com.gartabex.network.responses.StickerInformation;
import com.gartabex.network.responses.StickersEntitlement;
import com.gartabex.network.responses.StickersResponse;
import com.gartabex.npi.Destroyable;
import com.gartabex.npi.UIHandler;
import com.gartabex.storage.StorageWrapper;
import com.gartabex.user.UserService;
import com.gartabex.util.TimeTrackingUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The sticker packs the user is entitled to (the server decides: free packs and those bought
 * through the store), kept in storage; the cached stickers of a pack the user no longer holds are
 * removed from the disk cache.
 */
public class StickerStoreServiceImpl implements StickerStoreService, Destroyable {

    private final UserService userService;
    private final StorageWrapper storage;
    private final NetworkService networkService;
    private final StoreService storeService;
    private final ExecutorService executor;
    private final UIHandler uiHandler;
    private final MultiMediaDiskCacheService multiMediaDiskCacheService;

    public StickerStoreServiceImpl(UserService userService, StorageWrapper storage, NetworkService networkService,
                                   StoreService storeService, ExecutorService executor, UIHandler uiHandler,
                                   MultiMediaDiskCacheService multiMediaDiskCacheService) {
        this.userService = userService;
        this.storage = storage;
        this.networkService = networkService;
        this.storeService = storeService;
        this.executor = executor;
        this.uiHandler = uiHandler;
        this.multiMediaDiskCacheService = multiMediaDiskCacheService;
    }

    @Override
    public void fetchStickers(final String locale, final BaseResponseHandler handler) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                UrlHelper urlHelper = networkService.getUrlHelper();
                StickersResponse response = networkService.send(new GartabexRequest(urlHelper.getStickersUrl(locale),
                        UrlHelper.HTTP_GET, null), new StickersResponse());
                StickersEntitlement stickers = (StickersEntitlement) response.getResponseBody();
                // An answer counts only with a success status, a body and a non-null entitlement
                // array; otherwise storage is left as it was and the handler gets null.
                if (urlHelper.isSuccessful(response) && stickers != null && stickers.getStickerEntitlements() != null) {
                    // This must run before saveStickers, since it compares against the cached list
                    // that the save replaces.
                    removeDroppedPacks(storage.getCachedStickers(), stickers);
                    storage.saveStickers(stickers);
                    storage.saveLastStickersTimeStamp(TimeTrackingUtil.getCurrentTime());
                } else {
                    stickers = null;
                }
                if (handler != null) {
                    handler.obtainMessage(response.getResponseCode(), stickers).sendToTarget();
                }
            }
        });
    }

    /**
     * Removes cached files for packs that are in before but not in now; nothing happens without an
     * earlier list or without a disk cache service.
     */
    private void removeDroppedPacks(StickersEntitlement before, StickersEntitlement now) {
        if (before == null || before.getStickerEntitlements() == null || multiMediaDiskCacheService == null) {
            return;
        }
        // Membership uses List.contains, so a pack counts as kept when StickerEntitlement's equals
        // matches an entry in the new list.
        List<StickerEntitlement> kept = Arrays.asList(now.getStickerEntitlements());
        for (StickerEntitlement pack : before.getStickerEntitlements()) {
            // Packs without an asset or sticker information have no URLs to clear and are passed
            // over.
            if (kept.contains(pack) || pack.getStickerAsset() == null
                    || pack.getStickerAsset().getStickerInformation() == null) {
                continue;
            }
            StickerInformation information = pack.getStickerAsset().getStickerInformation();
            // Each sticker URL of a dropped pack is passed to removeLocalPath; for example, a pack
            // with three stickers means three calls.
            for (String url : information.getStickerUrls()) {
                multiMediaDiskCacheService.removeLocalPath(url);
            }
        }
    }

    @Override
    public StickersEntitlement getStickers() {
        // No network here: callers that want fresh data call fetchStickers.
        return storage.getCachedStickers();
    }

    @Override
    public void destroy() {
    }
}
