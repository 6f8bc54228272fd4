package com.gartabex.multimedia;

/**
 * The user's favourite imojis (implemented by ImojiServiceImpl).
 */
public interface ImojiService {
}
