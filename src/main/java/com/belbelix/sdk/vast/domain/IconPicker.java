package com.belbelix.sdk.vast.domain;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Default class used to pick an {@link Icon} out of multiple ones.
 */
@Keep
public class IconPicker implements Icon.Picker {

    /**
     * Filters out invalid Icons. This method will first keep Icons with a static
     * resource. If this results in an empty list, it will keep those with content when any
     * icon has content, or else those with a url.
     *
     * @param icons The icons to be filtered
     * @return The filtered icons
     */
    private static Collection<Icon> filterIcons(@NonNull Collection<Icon> icons) {
        final Collection<Icon> filteredIcons = new ArrayList<>();

        boolean hasValidContentResources = false;
        for (final Icon icon : icons) {
            if (icon.resource.staticResource != null) {
                filteredIcons.add(icon);
                continue;
            }

            if (!TextUtils.isEmpty(icon.resource.content)) {
                hasValidContentResources = true;
            }
        }

        if (filteredIcons.isEmpty()) {
            for (final Icon icon : icons) {
                String resourceLocation = hasValidContentResources ?
                        icon.resource.content : icon.resource.url;
                if (!TextUtils.isEmpty(resourceLocation)) {
                    filteredIcons.add(icon);
                }
            }
        }

        return filteredIcons;
    }

    @Nullable
    @Override
    public Icon pick(@NonNull final Collection<Icon> icons) {
        if (icons.isEmpty()) {
            return null;
        }

        final Collection<Icon> iconsToPick = filterIcons(icons);

        // Icons are not compared by size. The first icon left after filtering, in the input's
        // iteration order, is returned.
        return iconsToPick.isEmpty() ? null : iconsToPick.iterator().next();
    }
}
