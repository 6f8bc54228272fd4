package com.zalnomex.core.gfycatapi.pojo;

/**
 * The category of recently used items, shown before the others.
 */
public class ZalnomexRecentCategory extends ZalnomexCategory {

    public ZalnomexRecentCategory(String tagText) {
        super(tagText);
    }
}
