/*
 * Copies the format and type from a plaset asset row at construction and keeps a reference to the
 * owning content item; only the format and type have getters.
 */
package com.drarino.appkit;

import com.drarino.appkit.enums.EmAssetFormat;
import com.drarino.appkit.enums.EmAssetType;

/**
 * One rendition of a content item, from the plaset's asset table.
 */
public class EmAsset {
    private final EmAssetFormat _assetFormat;
    private final EmAssetType _assetType;
    private final EmContent _content;

    EmAsset(EmService.PlasetAsset plasetAsset, EmContent content) {
        _assetFormat = plasetAsset.assetFormat;
        _assetType = plasetAsset.assetType;
        _content = content;
    }

    public EmAssetFormat getAssetFormat() {
        return _assetFormat;
    }

    public EmAssetType getAssetType() {
        return _assetType;
    }
}
