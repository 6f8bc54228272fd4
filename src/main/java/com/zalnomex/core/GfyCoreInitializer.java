package com.zalnomex.core;

import com.zalnomex.common.utils.Logging;
import com.zalnomex.core.contentmanagement.NSFWContentManagerImpl;
import com.zalnomex.core.contentmanagement.UserOwnedContentManagerImpl;
import com.zalnomex.core.downloading.FeedManagerImpl;
import com.zalnomex.core.gfycatapi.GfyApi;

public class GfyCoreInitializer {
    private static final String TAG = "GfyCoreInitializer";

    /**
     * Builds the feed manager and the content managers over the GIF API and hands them to GfyCore.
     * A later call replaces the feed manager; the user-owned content manager keeps the first.
     */
    public static void initialize(GfyCoreInitializationBuilder builder) {
        GfyApi api = new GfyApi();
        GfyCore.init(builder.getApplicationInfo(), new FeedManagerImpl(api));
        GfyCore.getNSFWContentManager().init(new NSFWContentManagerImpl(api));
        GfyCore.getUserOwnedContentManager().init(new UserOwnedContentManagerImpl(api));
        Logging.d(TAG, "initialized for client ", builder.getApplicationInfo().getClientId());
    }
}
