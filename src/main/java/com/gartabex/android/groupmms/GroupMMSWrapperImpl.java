package com.gartabex.android.groupmms;

import com.gartabex.groupmms.GroupMMSWrapper;

/**
 * Platform side of group MMS conversations. Its callers only hold it and destroy it with the API;
 * it keeps nothing, so there is nothing to release.
 */
public class GroupMMSWrapperImpl implements GroupMMSWrapper {

    @Override
    public void destroy() {
    }
}
