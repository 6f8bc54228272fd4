package com.gartabex.data;

/**
 * A message from the service itself, with an image, an icon and the push text it came with.
 */
public class NpConvoMessage extends Message {

    private String imageUrl;

    private String iconImageUrl;

    private String pushMessage;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIconImageUrl() {
        return iconImageUrl;
    }

    public String getPushMessage() {
        return pushMessage;
    }
}
