/*
 * Collects width, height and RelativeLayout rules through chained setters, then produces a
 * RelativeLayout.LayoutParams in build. Width and height are mandatory: build throws
 * IllegalArgumentException naming the missing one. The rule collections are created lazily on
 * first use.
 */
package com.belbelix.sdk.vast.widget;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class LayoutParamsBuilder {
    @Nullable
    private Integer width;
    @Nullable
    private Integer height;
    @Nullable
    private Integer leftMargin;
    @Nullable
    private Integer rightMargin;
    @Nullable
    private Integer topMargin;
    @Nullable
    private Integer bottomMargin;
    /**
     * Rules with no anchor value; because this is a set, adding the same verb twice applies it
     * once.
     */
    @Nullable
    private Set<Integer> ruleSet;
    /**
     * Rules with an explicit value, such as a sibling id; if a verb is repeated, only the last
     * value is kept.
     */
    @Nullable
    private Map<Integer, Integer> ruleValues;

    @NonNull
    public RelativeLayout.LayoutParams build() {
        if (width == null) {
            throw new IllegalArgumentException("width");
        }
        if (height == null) {
            throw new IllegalArgumentException("height");
        }
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(width, height);

        if (ruleSet != null && !ruleSet.isEmpty()) {
            // The single-argument addRule sets the verb to RelativeLayout.TRUE.
            for (Integer rule : ruleSet) {
                layoutParams.addRule(rule);
            }
        }

        if (ruleValues != null && !ruleValues.isEmpty()) {
            // These are applied after ruleSet, so a verb present in both collections ends with the
            // value from ruleValues.
            for (Integer rule : ruleValues.keySet()) {
                layoutParams.addRule(rule, ruleValues.get(rule));
            }
        }

        // Margins left null keep the LayoutParams defaults.
        if (leftMargin != null) {
            layoutParams.leftMargin = leftMargin;
        }

        if (rightMargin != null) {
            layoutParams.rightMargin = rightMargin;
        }

        if (topMargin != null) {
            layoutParams.topMargin = topMargin;
        }

        if (bottomMargin != null) {
            layoutParams.bottomMargin = bottomMargin;
        }

        return layoutParams;
    }

    @NonNull
    LayoutParamsBuilder addRule(@Nullable Integer rule) {
        if (ruleSet == null) {
            ruleSet = new HashSet<>();
        }
        ruleSet.add(rule);
        return this;
    }

    @NonNull
    LayoutParamsBuilder addRuleWithValue(@Nullable Integer rule, int value) {
        if (ruleValues == null) {
            ruleValues = new HashMap<>();
        }
        ruleValues.put(rule, value);
        return this;
    }

    @NonNull
    public LayoutParamsBuilder setHeight(@Nullable Integer height) {
        this.height = height;
        return this;
    }

    @NonNull
    public LayoutParamsBuilder setWidth(@Nullable Integer width) {
        this.width = width;
        return this;
    }
}
