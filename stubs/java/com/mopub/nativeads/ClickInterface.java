package com.mopub.nativeads;

import android.view.View;

/**
 * Stand-in for MoPub's click callback of a native ad (MoPub is not served).
 */
public interface ClickInterface {
    void handleClick(View view);
}
