/*
 * Captures one native asset as plain fields: its name, its value resolved by the accessor, an
 * origin string supplied by the caller, and three optional entries read from the asset's params.
 */
package com.flurry.sdk;

import java.util.Map;

public final class AssetMetadata {
    private String name;
    private String value;
    private String usageType;
    private String type;
    private String contentType;
    private String origin;
    private final String usageTypeKey = "usageType";
    private final String typeKey = "type";
    private final String contentTypeKey = "contentType";

    public AssetMetadata(NativeAssetAccessor nativeAssetAccessor, String str) {
        this.name = nativeAssetAccessor.asset.name;
        this.value = nativeAssetAccessor.getValue();
        this.origin = str;
        Map map = nativeAssetAccessor.asset.params;
        // Null or empty params leave usageType, type and contentType null. A missing key also
        // yields null, and a non-String value throws ClassCastException on the cast.
        if (map != null && map.size() > 0) {
            this.usageType = (String) map.get("usageType");
            this.type = (String) map.get("type");
            this.contentType = (String) map.get("contentType");
        }
    }
}
