/*
 * A category cell view that shows text: it names its own layout and keeps the cell_title view
 * found during shared construction.
 */
package com.zalnomex.picker.category;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalnomex.picker.R;

public class TextCategoryView extends CategoryView {
    private TextView title;

    public TextCategoryView(Context context) {
        super(context);
    }

    public TextCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextCategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public int getLayoutId() {
        return R.layout.zalnomex_category_cell;
    }

    public TextView getTitleView(){
        return title;
    }

    @Override
    protected void sharedConstructor(AttributeSet attrs) {
        super.sharedConstructor(attrs);
        // The lookup runs only after the superclass's shared setup. Until then, or if the layout
        // has no cell_title, getTitleView returns null.
        title = (TextView) findViewById(R.id.cell_title);
    }
}
