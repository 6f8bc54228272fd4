/*
 * Base for picker cells: every constructor inflates the layout named by the subclass's getLayoutId
 * straight into this FrameLayout.
 */
package com.zalnomex.picker.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * A picker cell that inflates the layout its subclass names into itself.
 */
public abstract class CategoryView extends FrameLayout {

    public CategoryView(Context context) {
        super(context);
        sharedConstructor(null);
    }

    public CategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructor(attrs);
    }

    public CategoryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        sharedConstructor(attrs);
    }

    public abstract int getLayoutId();

    /**
     * Runs inside each constructor before any subclass field initializers, so getLayoutId must
     * return its id without relying on instance fields; attachToRoot true makes the inflated views
     * children of this cell.
     */
    protected void sharedConstructor(AttributeSet attrs) {
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
    }
}
