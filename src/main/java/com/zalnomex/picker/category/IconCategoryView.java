/*
 * A category cell view that adds an image: it names its own layout and, during shared
 * construction, keeps the cell_icon view so callers can reach it.
 */
package com.zalnomex.picker.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalnomex.picker.R;

public class IconCategoryView extends CategoryView {
    private ImageView icon;

    public IconCategoryView(Context context) {
        super(context);
    }

    public IconCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageView getIconView(){
        return icon;
    }

    @Override
    public int getLayoutId() {
        return R.layout.zalnomex_category_icon_cell;
    }

    @Override
    protected void sharedConstructor(AttributeSet attrs) {
        super.sharedConstructor(attrs);
        // The lookup runs only after the superclass's shared setup. Until then, or if the layout
        // has no cell_icon, getIconView returns null.
        icon = (ImageView) findViewById(R.id.cell_icon);
    }
}
