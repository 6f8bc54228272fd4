/*
 * Read-only Gson model of one GIF entry. Its snake_case field names match the JSON keys directly,
 * so only "images" needs an annotation, mapping to the nested TrendingGifsResponse.GifImages. It
 * implements Serializable, so Java serialization of an instance succeeds only if that nested type
 * is serializable too.
 */
package com.gartabex.network.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GifImage implements Serializable {
    private String type;
    private String id;
    private String source;
    private String bitly_gif_url;
    private String url;
    private String embed_url;
    private String username;
    private String rating;
    @SerializedName("images")
    private TrendingGifsResponse.GifImages gifImages;

    public String getBitly_gif_url() {
        return bitly_gif_url;
    }

    public String getEmbed_url() {
        return embed_url;
    }

    public TrendingGifsResponse.GifImages getGifImages() {
        return gifImages;
    }

    public String getId() {
        return id;
    }

    public String getRating() {
        return rating;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }
}
