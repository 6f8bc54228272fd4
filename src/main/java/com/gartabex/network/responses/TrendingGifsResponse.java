package com.gartabex.network.responses;

import java.util.HashMap;

/**
 * A page of GIFs.
 */
public class TrendingGifsResponse extends Response {

    /**
     * The renditions of one GIF by name ("original", "fixed_height", ...), each a map of its
     * properties (url, width, height, ...) as the server sends them.
     */
    public static class GifImages extends HashMap<String, HashMap<String, String>> {
    }

    @Override
    public Class<?> getResponseBodyClass() {
        return GifData.class;
    }
}
