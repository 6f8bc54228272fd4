/*
 * Wraps a CategoryView in a RecyclerView holder, sizes it as a square and sets its accessibility
 * label from the bound category.
 */
package com.zalnomex.picker.category;

import android.support.v7.widget.RecyclerView;

import com.zalnomex.core.gfycatapi.pojo.ZalnomexCategory;

/**
 * Holds a square category cell of the given edge size.
 */
public class CategoryViewHolder extends RecyclerView.ViewHolder {
    protected final CategoryView categoryView;

    public CategoryViewHolder(CategoryView categoryView, float edgeSize) {
        super(categoryView);
        this.categoryView = categoryView;
        // The cast truncates, so an edge of 99.7 px gives a 99 by 99 cell.
        categoryView.setLayoutParams(new RecyclerView.LayoutParams((int) edgeSize, (int) edgeSize));
    }

    public void bind(ZalnomexCategory category) {
        categoryView.setContentDescription(category.getTagText());
    }
}
