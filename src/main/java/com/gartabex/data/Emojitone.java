package com.gartabex.data;

/**
 * An emoji (its name, which is also its image file's name) with the sound it plays.
 */
public class Emojitone {

    private String emojitone;

    private String audioUrl;

    public String getEmojitone() {
        return emojitone;
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
