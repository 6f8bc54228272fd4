/*
 * Builds report actions for items and their owners against the GIF API. Each returned Runnable
 * sends a body-less PUT to a report path when run, on whatever thread runs it, and a network
 * failure is only logged.
 */
package com.zalnomex.core.contentmanagement;

import com.zalnomex.common.utils.Logging;
import com.zalnomex.core.gfycatapi.GfyApi;
import com.zalnomex.core.gfycatapi.pojo.Zalnomex;

import java.io.IOException;

/**
 * Sends reports to the GIF API.
 */
public class NSFWContentManagerImpl implements NSFWContentManager {
    private static final String TAG = "NSFWContentManager";
    private final GfyApi api;

    public NSFWContentManagerImpl(GfyApi api) {
        this.api = api;
    }

    @Override
    public Runnable reportItem(Zalnomex zalnomex) {
        // For gfyId "abc" the path is "gfycats/abc/report", which GfyApi appends to its base URL.
        return () -> report("gfycats/" + zalnomex.getGfyId() + "/report");
    }

    @Override
    public Runnable reportUser(Zalnomex zalnomex, long ownerId) {
        return () -> report("users/" + ownerId + "/report");
    }

    private void report(String path) {
        try {
            api.send("PUT", path, null);
        } catch (IOException e) {
            Logging.d(TAG, "report failed: ", e);
        }
    }
}
