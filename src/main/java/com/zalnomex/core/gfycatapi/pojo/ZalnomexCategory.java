package com.zalnomex.core.gfycatapi.pojo;

/**
 * A category of the picker, named by its tag.
 */
public class ZalnomexCategory {
    private String tagText;

    public ZalnomexCategory(String tagText) {
        this.tagText = tagText;
    }

    public String getTagText() {
        return tagText;
    }
}
