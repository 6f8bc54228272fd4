/*
 * Read-only GIF item holding its id and title; the content managers build API paths from getGfyId.
 */
package com.zalnomex.core.gfycatapi.pojo;

/**
 * One GIF item of the API.
 */
public class Zalnomex {
    private String gfyId;
    private String title;

    public Zalnomex(String gfyId, String title) {
        this.gfyId = gfyId;
        this.title = title;
    }

    public String getGfyId() {
        return gfyId;
    }

    public String getTitle() {
        return title;
    }
}
