/*
 * Builds an Android view tree from JSON, where each node names a widget class, a "properties"
 * array and, for groups, a "views" array of child nodes. inflateTree recurses depth first,
 * creating each widget by reflection, parking its parsed properties on the view under the TAG key
 * and registering a generated id for each named view in a name-to-id map shared by the whole tree.
 * A group applies its children's properties only after all of them are added. inflate then applies
 * the root's own properties against the outer parent, clears the tag, and binds an optional holder
 * object, storing it as the root's plain tag.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ViewInflater {

    /**
     * Creates the View that should be inflated.
     * @param context
     * @param json contains information for the properties of the View.
     * @return the View that should be inflated.
     */
    @Nullable
    private static View createWidget(@NonNull Context context, @NonNull JSONObject json) {

        try {
            // A bare name resolves to the android.widget package, so "TextView" becomes
            // android.widget.TextView, while a name containing a dot is used as a fully qualified
            // class name.
            String name = json.getString("widget");
            if (!name.contains(".")) {
                name = "android.widget." + name;
            }

            Class<?> clazz = Class.forName(name);

            // Only a public constructor taking a single Context is used; a class without one ends
            // in NoSuchMethodException, a log entry and null.
            Constructor<?> constructor = clazz.getConstructor(Context.class);
            return (View) constructor.newInstance(context);

        } catch (JSONException exception) {
            Logger.error("Error getting value from json", exception);
            return null;
        } catch (InstantiationException exception) {
            reportReflectionError(exception);
            return null;
        } catch (InvocationTargetException exception) {
            reportReflectionError(exception);
            return null;
        } catch (NoSuchMethodException exception) {
            reportReflectionError(exception);
            return null;
        } catch (IllegalAccessException exception) {
            reportReflectionError(exception);
            return null;
        } catch (ClassNotFoundException exception) {
            reportReflectionError(exception);
            return null;
        }
    }

    /**
     * Tag key under which a view keeps its properties that are not applied yet.
     */
    private static final int TAG = R.drawable.abc_ab_share_pack_mtrl_alpha;

    @Nullable
    public static View inflate(@NonNull Context context, @NonNull JSONObject json,
                               @Nullable ViewGroup parent, @Nullable Class<?> viewHolderClass) {

        final HashMap<String, Integer> viewIds = new HashMap<>();
        // One map collects the ids of every named view in the tree, so the root's properties and
        // the holder binding can see descendants at any depth.
        View view = inflateTree(context, json, parent, viewIds);
        if (view == null) {
            return null;
        }

        final List<ViewProperty> deferredProperties =
                (List<ViewProperty>) view.getTag(TAG);
        // The root's properties are applied only when an outer parent is given; otherwise they are
        // discarded when the tag is cleared below.
        if (deferredProperties != null && parent != null) {

            // apply properties now
            PropertyApplier.applyProperties(view, deferredProperties, viewIds, parent);

        }
        view.setTag(TAG, null);

        // The holder is created through its public no-argument constructor; a null class or a
        // failed construction skips binding and leaves the root's plain tag untouched.
        final Object viewHolder = newInstanceOf(viewHolderClass);
        if (viewHolder != null) {
            PropertyApplier.bind(viewHolder, view, viewIds);
            view.setTag(viewHolder);
        }

        return view;
    }

    @Nullable
    private static View inflateTree(@NonNull Context context, @NonNull JSONObject json,
                                    @Nullable ViewGroup parent, @NonNull HashMap<String, Integer> viewIds) {

        View view = createWidget(context, json);
        if (view == null) {
            return null;
        }

        try {

            // The same outer parent is passed down the whole recursion, so every node, nested or
            // not, starts with layout params derived from it.
            view.setLayoutParams(PropertyApplier.layoutParams(parent));

            // extract properties which we will apply later, within the parent (layout params)
            List<ViewProperty> deferredProperties = new ArrayList<>();
            // getJSONArray throws when "properties" is missing, which jumps to the catch and
            // returns the bare widget with no tag, id or children.
            JSONArray properties = json.getJSONArray("properties");
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {

                    ViewProperty property = new ViewProperty(properties.getJSONObject(i));
                    // Entries that ViewProperty reports as invalid are dropped here and never
                    // applied.
                    if (property.isValid()) {
                        deferredProperties.add(property);
                    }

                }
            }

            view.setTag(TAG, deferredProperties);

            // the id name this view wants to register under
            String name = PropertyApplier.resolveId(view, deferredProperties);
            // Ids are generated at run time instead of coming from resources; if two views share a
            // name, the map keeps the id of the later one.
            if (!TextUtils.isEmpty(name)) {

                int id = ViewIdGenerator.generateId();

                viewIds.put(name, id);
                view.setId(id); // so it can actually be found in parent

            }

            // if this is a group, add subviews
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                List<View> children = new ArrayList<>();
                // optJSONArray returns null when "views" is absent, so a group may legitimately
                // have no children.
                JSONArray subviews = json.optJSONArray("views");
                if (subviews != null) {

                    int length = subviews.length();
                    for (int i = 0; i < length; i++) {

                        JSONObject subviewJson = subviews.getJSONObject(i);
                        // A child whose widget cannot be created is skipped, and its siblings are
                        // still inflated.
                        View child = inflateTree(context, subviewJson, parent, viewIds);
                        if (child != null) {

                            children.add(child);
                            group.addView(child);
                        }

                    }

                }

                // apply deferred properties of all children
                for (View child : children) {
                    // This runs only after every sibling has been added, so each child's
                    // properties are applied with the whole group present and the id map already
                    // holding all sibling ids.
                    List<ViewProperty> childProperties = (List<ViewProperty>) child.getTag(TAG);
                    PropertyApplier.applyProperties(child, childProperties, viewIds, group);

                    // Clearing the tag drops the property list once it has been applied.
                    child.setTag(TAG, null); // clear tag
                }

            }

        } catch (JSONException exception) {
            // A parse error is only logged; the partly built view is still returned to the caller.
            Logger.error("Error parsing json", exception);
        }

        return view;
    }

    @Nullable
    private static Object newInstanceOf(@Nullable Class<?> viewHolderClass) {

        if (viewHolderClass == null) {
            return null;
        }

        try {
            Constructor<?> ctor = viewHolderClass.getConstructor();
            // Makes the constructor callable even when the holder class itself is private, as
            // nested holder classes can be.
            ctor.setAccessible(true);
            return ctor.newInstance();

        } catch (InstantiationException exception) {
            reportReflectionError(exception);
        } catch (IllegalAccessException exception) {
            reportReflectionError(exception);
        } catch (InvocationTargetException exception) {
            reportReflectionError(exception);
        } catch (NoSuchMethodException exception) {
            reportReflectionError(exception);
        }

        return null;
    }

    private static void reportReflectionError(@NonNull Exception exception) {
        Logger.error("Reflection error", exception);
    }

}
