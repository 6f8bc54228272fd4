package com.gartabex.data;

/**
 * A game message: the sender's image and key, and the receiver's image and key.
 */
public class GameMessage extends Message {

    private String imageUrl;

    private String mediaKey;

    private String receiverUrl;

    private String receiverKey;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getReceiverUrl() {
        return receiverUrl;
    }

    public String getReceiverKey() {
        return receiverKey;
    }
}
