/*
 * renderAdView casts without a check, so it depends on MoPubNative calling supports first; a
 * binder id of 0 or a view of the wrong type leaves that field untouched.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Stand-in for MoPub's static native ad renderer (MoPub is not served): inflates the view
 * binder's layout and puts a StaticNativeAd's title, text, call to action and cached images into
 * the bound views.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private final ViewBinder viewBinder;

    public MoPubStaticNativeAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public View createAdView(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(View view, BaseNativeAd ad) {
        StaticNativeAd staticAd = (StaticNativeAd) ad;
        setText(view, viewBinder.titleId, staticAd.getTitle());
        setText(view, viewBinder.textId, staticAd.getText());
        setText(view, viewBinder.callToActionId, staticAd.getCallToAction());
        setImage(view, viewBinder.iconImageId, staticAd.getIconImageUrl());
        setImage(view, viewBinder.mainImageId, staticAd.getMainImageUrl());
    }

    @Override
    public boolean supports(BaseNativeAd ad) {
        return ad instanceof StaticNativeAd;
    }

    private static void setText(View view, int id, String text) {
        View target = id == 0 ? null : view.findViewById(id);
        if (target instanceof TextView) {
            ((TextView) target).setText(text);
        }
    }

    private static void setImage(View view, int id, String url) {
        View target = id == 0 ? null : view.findViewById(id);
        if (target instanceof ImageView) {
            Bitmap bitmap = NativeImageHelper.getCachedImage(url);
            ((ImageView) target).setImageBitmap(bitmap);
        }
    }
}
