package com.zalnomex.core.gfycatapi.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer to a categories request.
 */
public class ZalnomexCategoriesList {
    private List<ZalnomexCategory> tags = new ArrayList<>();

    public List<ZalnomexCategory> getTags() {
        return tags;
    }
}
