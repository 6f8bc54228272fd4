/*
 * Contract for a titled group of native asset items.
 */
package com.flurry.sdk;

import java.util.List;

public interface Section {
    List<? extends NativeAssetItem> getItems();

    String getTitle();
}
