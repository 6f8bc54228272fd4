/*
 * A holder that binds a category and writes its tag text into the cell's title.
 */
package com.zalnomex.picker.category;

import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategory;

public class TextCategoryViewHolder extends CategoryViewHolder {

    public TextCategoryViewHolder(TextCategoryView emotionView, float emotionEdgeSize) {
        super(emotionView, emotionEdgeSize);
    }

    @Override
    public void bind(ZalnomexCategory category) {
        super.bind(category);
        // The cast relies on categoryView being the TextCategoryView given to the constructor.
        final TextCategoryView productView = (TextCategoryView) categoryView;
        productView.getTitleView().setText(category.getTagText());
    }
}
