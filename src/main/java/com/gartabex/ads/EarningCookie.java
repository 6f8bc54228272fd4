package com.gartabex.ads;

/**
 * Platform data an earning source needs (the android side keeps the context and activity).
 */
public interface EarningCookie {
}
