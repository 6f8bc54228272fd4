/*
 * Returns a view's alpha through a provider chosen once, when the class loads, from the running
 * SDK level. From Honeycomb on it reads View.getAlpha; on older platforms it always reports 1,
 * fully opaque.
 */
package com.belbelix.sdk.vast.widget;

import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.annotation.VisibleForTesting;
import android.view.View;

/**
 * Utility class for getting view alpha value
 */
public final class ViewAlpha {

    @NonNull
    @VisibleForTesting
    private static AlphaProvider provider;

    static {
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            provider = new HoneycombAlphaProvider();
        } else {
            provider = new FallbackAlphaProvider();
        }
    }

    private interface AlphaProvider {
        float getAlpha(@NonNull final View view);
    }

    private static class FallbackAlphaProvider implements AlphaProvider {

        @Override
        public float getAlpha(@NonNull final View view) {
            // Reporting 1 means visibility checks never treat a view as transparent on these
            // platforms.
            return 1f;
        }
    }

    @RequiresApi(api = VERSION_CODES.HONEYCOMB)
    private static class HoneycombAlphaProvider extends FallbackAlphaProvider {

        @Override
        public float getAlpha(@NonNull final View view) {
            return view.getAlpha();
        }
    }

    /**
     * Delegates to the provider chosen in the static block.
     */
    public static float getAlpha(@NonNull final View view) {
        return provider.getAlpha(view);
    }
}
