package com.gartabex.groupmms;

import com.gartabex.npi.Destroyable;

/**
 * Platform side of group MMS conversations.
 */
public interface GroupMMSWrapper extends Destroyable {
}
