/*
 * A holder that binds a category and then shows a caller-chosen drawable in the icon cell.
 */
package com.zalnomex.picker.category;

import android.support.annotation.DrawableRes;

import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategory;

public class IconCategoryViewHolder extends CategoryViewHolder {

    public IconCategoryViewHolder(IconCategoryView view, float emotionEdgeSize) {
        super(view, emotionEdgeSize);
    }

    public void bind(ZalnomexCategory emotion, @DrawableRes int iconId){
        super.bind(emotion);
        // The cast relies on categoryView being the IconCategoryView given to the constructor.
        final IconCategoryView productView = (IconCategoryView) categoryView;
        productView.getIconView().setImageResource(iconId);
    }
}
