/*
 * Turns parsed template properties into view state and binds holders. layoutParams picks params
 * that match the parent, and applyProperties fills them, sets text and colours and adds relative
 * rules, finding referenced views through a map from id name to view id. bind reads holder fields
 * marked with DynamicViewId through reflection. An anchor's id must already be in the map when a
 * view that refers to it is applied; otherwise that rule is quietly dropped.
 */
package com.belbelix.sdk.nativead.json2view;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.sdk.logger.Logger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

/**
 * Applies {@link ViewProperty} lists to inflated views and binds view holders.
 * Names: id, layout_width, layout_height, layout_margin, layout_marginLeft|Top|Right|Bottom,
 * layout_below|above|toLeftOf|toRightOf (ref, in a RelativeLayout), text, textSize, textColor,
 * background (color).
 */
final class PropertyApplier {

    private PropertyApplier() {
    }

    /**
     * Wrap-content layout params of the parent's kind (plain margin params without a parent).
     */
    @NonNull
    static ViewGroup.LayoutParams layoutParams(@Nullable ViewGroup parent) {
        int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (parent instanceof RelativeLayout) {
            return new RelativeLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof LinearLayout) {
            return new LinearLayout.LayoutParams(wrap, wrap);
        } else if (parent instanceof FrameLayout) {
            return new FrameLayout.LayoutParams(wrap, wrap);
        }
        // A null or other parent gets plain margin params, which hold no relative rules, so
        // layout_below and similar properties have no effect.
        return new ViewGroup.MarginLayoutParams(wrap, wrap);
    }

    /**
     * The id name the view declares, or null.
     */
    @Nullable
    static String resolveId(@NonNull View view, @NonNull List<ViewProperty> properties) {
        // The first "id" property wins.
        for (ViewProperty property : properties) {
            if ("id".equals(property.name)) {
                return property.value;
            }
        }
        return null;
    }

    static void applyProperties(@NonNull View view, @Nullable List<ViewProperty> properties,
                                @NonNull HashMap<String, Integer> ids, @Nullable ViewGroup parent) {
        if (properties == null) {
            return;
        }
        // Dimensions use the view's display metrics: 16dp at density 2.0 becomes 32 px.
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        // Every branch of layoutParams returns a MarginLayoutParams subclass, so this cast can't
        // fail.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams(parent);
        for (ViewProperty p : properties) {
            // Unknown names are ignored, and properties apply in list order: layout_margin after
            // layout_marginLeft resets the left margin, while the reverse order keeps the later
            // left value.
            switch (p.name) {
                case "layout_width":
                    // match_parent and wrap_content give -1 and -2, the LayoutParams constants.
                    params.width = p.dimension(metrics);
                    break;
                case "layout_height":
                    params.height = p.dimension(metrics);
                    break;
                case "layout_margin":
                    int margin = p.dimension(metrics);
                    params.setMargins(margin, margin, margin, margin);
                    break;
                case "layout_marginLeft":
                    params.leftMargin = p.dimension(metrics);
                    break;
                case "layout_marginTop":
                    params.topMargin = p.dimension(metrics);
                    break;
                case "layout_marginRight":
                    params.rightMargin = p.dimension(metrics);
                    break;
                case "layout_marginBottom":
                    params.bottomMargin = p.dimension(metrics);
                    break;
                case "layout_below":
                    // ids.get gives null for a name not registered yet, and addRule then does
                    // nothing.
                    addRule(params, RelativeLayout.BELOW, ids.get(p.value));
                    break;
                case "layout_above":
                    addRule(params, RelativeLayout.ABOVE, ids.get(p.value));
                    break;
                case "layout_toLeftOf":
                    addRule(params, RelativeLayout.LEFT_OF, ids.get(p.value));
                    break;
                case "layout_toRightOf":
                    addRule(params, RelativeLayout.RIGHT_OF, ids.get(p.value));
                    break;
                case "text":
                    if (view instanceof TextView) {
                        ((TextView) view).setText(p.value);
                    }
                    break;
                case "textSize":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, p.dimension(metrics));
                    }
                    break;
                case "textColor":
                    if (view instanceof TextView) {
                        ((TextView) view).setTextColor(p.color());
                    }
                    break;
                case "background":
                    view.setBackgroundColor(p.color());
                    break;
                default:
                    break;
            }
        }
        // These params replace whatever layout params the view had before.
        view.setLayoutParams(params);
    }

    private static void addRule(@NonNull ViewGroup.LayoutParams params, int verb, @Nullable Integer anchor) {
        // Rules apply only to RelativeLayout params.
        if (params instanceof RelativeLayout.LayoutParams && anchor != null) {
            ((RelativeLayout.LayoutParams) params).addRule(verb, anchor);
        }
    }

    /**
     * Fills the holder's {@link DynamicViewId} fields with the views registered under their ids.
     */
    static void bind(@NonNull Object holder, @NonNull View root, @NonNull HashMap<String, Integer> ids) {
        // getDeclaredFields covers only the holder's own class, not its superclasses.
        for (Field field : holder.getClass().getDeclaredFields()) {
            DynamicViewId annotation = field.getAnnotation(DynamicViewId.class);
            Integer id = annotation == null ? null : ids.get(annotation.id());
            View view = id == null ? null : root.findViewById(id);
            // A field whose type doesn't fit the found view stays unset; for example, a TextView
            // field stays empty if the registered view isn't a TextView.
            if (view == null || !field.getType().isInstance(view)) {
                continue;
            }
            try {
                // Needed so that private holder fields can be filled.
                field.setAccessible(true);
                field.set(holder, view);
            } catch (IllegalAccessException e) {
                Logger.error("Reflection error", e);
            }
        }
    }
}
