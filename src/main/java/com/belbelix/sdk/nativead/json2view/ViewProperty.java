package com.belbelix.sdk.nativead.json2view;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One property of a template node: {"name": "textSize", "type": "dimen", "value": "14sp"}.
 * Types: string, dimen (px, dp, sp, or match_parent / wrap_content), color (#RRGGBB or
 * #AARRGGBB), ref (the id name of another view in the template).
 */
class ViewProperty {

    @NonNull
    final String name;

    @NonNull
    final String type;

    @Nullable
    final String value;

    ViewProperty(@NonNull JSONObject json) throws JSONException {
        name = json.getString("name");
        type = json.getString("type");
        value = json.isNull("value") ? null : json.getString("value");
    }

    boolean isValid() {
        if (name.isEmpty() || value == null) {
            return false;
        }
        switch (type) {
            case "string":
            case "ref":
                return true;
            case "dimen":
                return value.equals("match_parent") || value.equals("wrap_content")
                        || value.matches("-?\\d+(\\.\\d+)?(px|dp|sp)");
            case "color":
                try {
                    Color.parseColor(value);
                    return true;
                } catch (IllegalArgumentException e) {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * The dimension in pixels; match_parent and wrap_content give the LayoutParams constants.
     */
    int dimension(@NonNull DisplayMetrics metrics) {
        if ("match_parent".equals(value)) {
            return -1;
        }
        if ("wrap_content".equals(value)) {
            return -2;
        }
        String unit = value.substring(value.length() - 2);
        float number = Float.parseFloat(value.substring(0, value.length() - 2));
        int typedUnit = unit.equals("dp") ? TypedValue.COMPLEX_UNIT_DIP
                : unit.equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_PX;
        return Math.round(TypedValue.applyDimension(typedUnit, number, metrics));
    }

    int color() {
        return Color.parseColor(value);
    }
}
