/*
 * Helpers for reading a view's alpha and finding the top-level view it sits in. getViewAlpha
 * delegates to a provider picked once in the static initializer; findContentView checks the view's
 * context and root view.
 */
package com.belbelix.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;

public final class ViewAlphaUtils {

    private interface AlphaProvider {

        float getAlpha(@NonNull View view);
    }

    private static class DefaultAlphaProvider implements AlphaProvider {

        @Override
        public float getAlpha(@NonNull View view) {

            // Below API 11 views have no alpha property, so every view is treated as fully opaque.
            return 1.f;
        }
    }

    @RequiresApi(api = 11)
    private static class HoneycombAlphaProvider extends DefaultAlphaProvider {

        private HoneycombAlphaProvider() {
            super();
        }

        @Override
        public float getAlpha(@NonNull View view) {

            return view.getAlpha();
        }
    }

    @NonNull
    private static AlphaProvider alphaProvider;

    static {

        // Chosen once at class load from the running SDK level; every later call uses the same
        // provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            alphaProvider = new HoneycombAlphaProvider();
        } else {
            alphaProvider = new DefaultAlphaProvider();
        }
    }

    @Nullable
    public static View findContentView(@NonNull View source) {

        final Context context = source.getContext();
        // A view hosted in an Activity gets the window's decor view, which is the whole window
        // rather than the android.R.id.content frame.
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            final Window window = activity.getWindow();
            return window.getDecorView();
        }

        // otherwise use the root view's content view, falling back to the root view itself
        final View rootView = source.getRootView();
        if (rootView == null) {
            return null;
        }

        final View contentView = rootView.findViewById(android.R.id.content);
        if (contentView == null) {
            return rootView;
        }
        return contentView;
    }

    public static float getViewAlpha(@NonNull View view) {

        return alphaProvider.getAlpha(view);
    }
}
